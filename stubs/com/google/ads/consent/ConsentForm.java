package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * Stand-in for the Consent SDK's ConsentForm. The form's page comes from Google's servers, which
 * this build has none of: load reports a form error on the main thread, so the form never shows
 * and the app carries on with consent still UNKNOWN (non-personalised ads, which never load).
 */
public class ConsentForm {

    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        this.listener = builder.listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsentFormError("Consent form not available in this build");
                }
            }
        });
    }

    /**
     * Does nothing here, while the real form shows its dialog once loaded.
     */
    public void show() {
    }

    public boolean isShowing() {
        return false;
    }

    public static class Builder {

        private ConsentFormListener listener;

        public Builder(Context context, URL privacyPolicyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
