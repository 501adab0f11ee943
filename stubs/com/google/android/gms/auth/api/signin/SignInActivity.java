// Stand-in for Google sign-in's account picker (not served here): answers at once with the one
// local account of this device.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignIn.prefs(this).edit().putString(GoogleSignIn.EXTRA_EMAIL, GoogleSignIn.LOCAL_ACCOUNT).apply();
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, GoogleSignIn.LOCAL_ACCOUNT));
        finish();
    }
}
