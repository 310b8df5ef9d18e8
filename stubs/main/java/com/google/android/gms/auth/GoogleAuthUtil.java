// Stand-in of Google Play services' token call (the sign-in service is not rebuilt): the local
// account's token comes back when that account is signed in with every scope of "oauth2:<scopes>";
// otherwise the user must sign in with them (UserRecoverableAuthException).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.LocalAccount;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        final String[] scopes = TextUtils.split(scope.substring("oauth2:".length()), " ");
        final GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        boolean granted = signedIn != null && signedIn.getAccount().equals(account);
        for (int i = 0; granted && i < scopes.length; i++) {
            granted = signedIn.getGrantedScopes().contains(new Scope(scopes[i]));
        }
        if (granted) {
            return LocalAccount.token(context);
        }
        throw new UserRecoverableAuthException("NeedPermission", SignInActivity.createIntent(context, scopes));
    }
}
