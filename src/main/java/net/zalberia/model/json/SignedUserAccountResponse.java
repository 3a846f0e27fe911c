/*
 * Web response carrying one string of signed user account data, stored and returned as-is with no
 * checking here.
 */
package net.zalberia.model.json;

public class SignedUserAccountResponse extends WebResponse {
    private String signedUserAccountData;

    public String getSignedUserAccountData() {
        return signedUserAccountData;
    }

    public void setSignedUserAccountData(String signedUserAccountData) {
        this.signedUserAccountData = signedUserAccountData;
    }
}
