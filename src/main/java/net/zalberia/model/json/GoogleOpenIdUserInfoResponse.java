/*
 * Read-only holder for the claims returned by Google's OpenID user-info endpoint, with fields
 * named after the JSON keys and camelCase getters; there are no setters, so the values can only
 * reach the fields directly.
 */
package net.zalberia.model.json;

public class GoogleOpenIdUserInfoResponse extends WebResponse {
    /**
     * sub is the OpenID subject identifier, the stable id of the account, whereas the email
     * address can change.
     */
    private String sub;
    private String name;
    private String given_name;
    private String family_name;
    private String picture;
    private String email;
    private boolean email_verified;
    private String gender;
    private String locale;
    private String hd;
    private String profile;
    private String kind;

    public GoogleOpenIdUserInfoResponse() {
        super();
    }

    public String getEmail() {
        return email;
    }

    public String getFamilyName() {
        return family_name;
    }

    public String getGender() {
        return gender;
    }

    public String getGivenName() {
        return given_name;
    }

    public String getHd() {
        return hd;
    }

    public String getKind() {
        return kind;
    }

    public String getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public String getProfile() {
        return profile;
    }

    public String getSub() {
        return sub;
    }

    public boolean isEmailVerified() {
        return email_verified;
    }
}
