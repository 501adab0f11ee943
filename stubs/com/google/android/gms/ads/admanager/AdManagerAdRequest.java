// Stand-in for Google Mobile Ads (not served here).
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

public class AdManagerAdRequest {
    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
