// Stand-in of Google sign-in's client (the sign-in service is not rebuilt): its sign-in screen is
// SignInActivity; signing out forgets the local account's sign-in at once.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return SignInActivity.createIntent(context, options.scopes.toArray(new String[0]));
    }

    public Task<Void> signOut() {
        LocalAccount.signOut(context);
        return new Task<>();
    }
}
