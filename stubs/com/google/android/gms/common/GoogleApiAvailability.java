package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiAvailability. The stand-in services are always
 * there; what they answer (no sign-in, no ads) is up to each of them.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Fixed answer, unlike Play services, which checks the device.
        return ConnectionResult.SUCCESS;
    }
}
