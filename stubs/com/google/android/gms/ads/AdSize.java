package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdSize: the two banner sizes the app asks for.
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    public static final AdSize LEADERBOARD = new AdSize();

    private AdSize() {
    }
}
