package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter; the app only names its class for the request extras.
 */
public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
