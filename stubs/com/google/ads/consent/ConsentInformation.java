package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Consent SDK's ConsentInformation. There is no consent server, so the user's
 * location stays unknown (treated as inside the EEA, as the SDK does), an update request fails,
 * and the status is whatever the app last set, UNKNOWN at first.
 */
public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * Always true here, while the SDK answers from its last consent info update.
     */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                listener.onFailedToUpdateConsentInfo("No consent server in this build");
            }
        });
    }
}
