/*
 * Request carrying purchase receipt data as a Base64 string plus a boolean flag named for
 * returning a signed user account; StorePurchaseRequest extends it with currency and product ids.
 */
package net.zalberia.model.json;

public class PurchaseRequest extends WebRequest {
    private String receiptDataB64;
    private boolean returnSignedUserAccount;

    public String getReceiptDataB64() {
        return receiptDataB64;
    }

    public boolean isReturnSignedUserAccount() {
        return returnSignedUserAccount;
    }

    public void setReceiptDataB64(String receiptDataB64) {
        this.receiptDataB64 = receiptDataB64;
    }

    public void setReturnSignedUserAccount(boolean returnSignedUserAccount) {
        this.returnSignedUserAccount = returnSignedUserAccount;
    }
}
