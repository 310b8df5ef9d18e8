// Stand-in of Google sign-in's entry point (the sign-in service is not rebuilt): the members this
// app calls, over the local account of LocalAccount.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return LocalAccount.find(context);
    }
}
