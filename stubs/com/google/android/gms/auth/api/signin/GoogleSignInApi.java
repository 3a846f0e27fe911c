package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' GoogleSignInApi. Sign-in never succeeds: silent sign-in and
 * every sign-in result fail with SIGN_IN_FAILED. Signing out of no account succeeds.
 */
public class GoogleSignInApi {

    private static GoogleSignInResult failed() {
        return new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED, "Google sign-in is not available in this build"));
    }

    /**
     * Fails at once, unlike Play services, which can sign in a returning user.
     */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(failed());
    }

    /**
     * Opens the stand-in sign-in screen, which closes at once.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return failed();
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }
}
