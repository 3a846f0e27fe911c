package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names a service that a GoogleApiClient is built with.
 */
public final class Api<O> {
}
