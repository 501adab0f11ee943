// Stand-in for Google Play services auth (not served here), as GoogleAccountCredential calls it:
// the token of an account signed in through the sign-in stand-in is a plain local one.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) throw new GoogleAuthException("No account signed in");
        return "local-" + accountName;
    }

    /**
     * Does nothing; Play services drops the cached token.
     */
    public static void clearToken(Context context, String token) {}
}
