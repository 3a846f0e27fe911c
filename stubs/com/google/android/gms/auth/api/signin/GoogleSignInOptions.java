package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' GoogleSignInOptions. The options are taken and not used,
 * since sign-in never succeeds here.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        /**
         * Drops every request, unlike Play services.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
