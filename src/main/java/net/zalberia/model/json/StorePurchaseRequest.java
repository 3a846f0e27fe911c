/*
 * Purchase request extended with a currency and an array of product ids; the setter stores the
 * array it is given and the getter returns that same array.
 */
package net.zalberia.model.json;

public class StorePurchaseRequest extends PurchaseRequest {
    private String currency;
    private String[] productIds;

    public String getCurrency() {
        return currency;
    }
    
    public String[] getProductIds() {
        return productIds;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setProductIds(String[] productIds) {
        this.productIds = productIds;
    }
}
