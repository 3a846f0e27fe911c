package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdListener. Here a banner only ever fails to load.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
