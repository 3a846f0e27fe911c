package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's Purchase: the store's receipt (JSON) and its signature.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
