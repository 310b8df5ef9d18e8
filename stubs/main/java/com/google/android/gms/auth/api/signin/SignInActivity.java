// Stand-in of Google sign-in's screen (the sign-in service is not rebuilt): it signs the local
// account in with the scopes asked for and returns RESULT_OK.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    private static final String EXTRA_SCOPES = "com.google.android.gms.auth.api.signin.SCOPES";

    public static Intent createIntent(Context context, String[] scopes) {
        return new Intent(context, SignInActivity.class).putExtra(EXTRA_SCOPES, scopes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalAccount.signIn(this, getIntent().getStringArrayExtra(EXTRA_SCOPES));
        setResult(RESULT_OK);
        finish();
    }
}
