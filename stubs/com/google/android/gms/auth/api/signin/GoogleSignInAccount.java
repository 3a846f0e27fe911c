package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Stand-in for Google Play services' GoogleSignInAccount: the signed-in user's details. Sign-in
 * never succeeds here, so no account is ever made.
 */
public class GoogleSignInAccount {

    private String id;
    private String idToken;
    private String displayName;
    private String email;
    private Uri photoUrl;

    private GoogleSignInAccount() {
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
