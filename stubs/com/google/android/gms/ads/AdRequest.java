package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for the Google Mobile Ads SDK's AdRequest. It carries nothing: no request is ever sent.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /**
         * The extras are dropped here.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
