// Stand-in for Google sign-in (not served here): one local account; who is signed in is kept in
// the app's preferences file "gms_sign_in" (SignInActivity writes it, signOut clears it).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String LOCAL_ACCOUNT = "me@localhost";
    static final String EXTRA_EMAIL = "email";

    private GoogleSignIn() {}

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("gms_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(EXTRA_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        // Fails with a plain Exception, whereas the sign-in library fails the task with an
        // ApiException holding a status code.
        if (email == null) return Tasks.forException(new Exception("Sign-in cancelled"));
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
