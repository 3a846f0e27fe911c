package net.zalberia.model.json;

/**
 * Base of the JSON replies; success tells whether the call worked.
 */
public class WebResponse {
    /**
     * False until setSuccess() is called.
     */
    private boolean success;

    public WebResponse() {
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
