package com.google.ads.consent;

/**
 * Stand-in for the Consent SDK's ConsentInfoUpdateListener.
 */
public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
