// Stand-in of the Google sign-in service's own state (the service is not rebuilt): one local
// account, "user@localhost", is signed in with the scopes asked for and out again; its access
// token is made at sign-in. Kept in the app's private preferences, as a device keeps its accounts.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class LocalAccount {
    private static final String NAME = "user@localhost";

    private LocalAccount() {
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    static void signIn(Context context, String[] scopes) {
        store(context).edit()
                .putString("scopes", TextUtils.join(" ", scopes))
                .putString("token", UUID.randomUUID().toString())
                .apply();
    }

    static void signOut(Context context) {
        store(context).edit().clear().apply();
    }

    /** The signed-in account, or null. */
    static GoogleSignInAccount find(Context context) {
        final String scopes = store(context).getString("scopes", null);
        if (scopes == null) {
            return null;
        }
        final Set<Scope> granted = new HashSet<>();
        for (String scope : TextUtils.split(scopes, " ")) {
            granted.add(new Scope(scope));
        }
        return new GoogleSignInAccount(NAME, granted);
    }

    /** The access token of the signed-in account, or null when it is signed out. */
    public static String token(Context context) {
        return store(context).getString("token", null);
    }
}
