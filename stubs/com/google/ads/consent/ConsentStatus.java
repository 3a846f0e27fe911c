package com.google.ads.consent;

/**
 * Stand-in for the Consent SDK's ConsentStatus: the values the app reads and sets.
 */
public enum ConsentStatus {
    PERSONALIZED,
    UNKNOWN
}
