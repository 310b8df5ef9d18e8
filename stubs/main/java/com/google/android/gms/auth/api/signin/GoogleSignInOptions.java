// Stand-in of Google sign-in's options (the sign-in service is not rebuilt): the scopes asked for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {
    final List<String> scopes;

    private GoogleSignInOptions(List<String> scopes) {
        this.scopes = scopes;
    }

    public static final class Builder {
        /**
         * Duplicate scopes are kept here, in call order; Play services' builder collects them in a
         * set.
         */
        private final List<String> scopes = new ArrayList<>();

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope.toString());
            for (Scope other : scopes) {
                this.scopes.add(other.toString());
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
