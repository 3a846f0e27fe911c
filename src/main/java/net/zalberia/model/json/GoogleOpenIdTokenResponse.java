/*
 * Holds a Google OpenID token endpoint reply: the snake_case fields match that JSON's keys while
 * the getters expose camelCase names, and responseJson keeps the raw body beside them. Only the
 * refresh token and raw JSON have setters.
 */
package net.zalberia.model.json;

public class GoogleOpenIdTokenResponse extends WebResponse {
    private String access_token;
    private String id_token;
    private String refresh_token;
    private int expires_in;
    private String token_type;
    
    private String responseJson;

    public GoogleOpenIdTokenResponse() {
        super();
    }

    /**
     * Lets a caller build a reply with only the success flag set, e.g. a failed exchange with no
     * tokens.
     */
    public GoogleOpenIdTokenResponse(boolean success) {
        this();
        this.setSuccess(success);
    }

    public String getAccessToken() {
        return this.access_token;
    }

    public int getExpiresIn() {
        return this.expires_in;
    }

    public String getIdToken() {
        return this.id_token;
    }

    public String getRefreshToken() {
        return this.refresh_token;
    }

    public String getResponseJson() {
        return this.responseJson;
    }

    public String getTokenType() {
        return this.token_type;
    }

    public void setRefreshToken(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setResponseJson(String responseJson) {
        this.responseJson = responseJson;
    }
}
