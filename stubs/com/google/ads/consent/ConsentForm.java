// Stand-in for the Google ads consent library (not served here): a form with nothing to load or
// show. It is closed at once without a choice, so the status in memory is handed back unchanged.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean showing;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    public void load() {
        main.post(() -> {
            if (listener != null) listener.onConsentFormLoaded();
        });
    }

    /**
     * Runs even if load() was never called; the consent library instead reports onConsentFormError
     * when show() comes before the form has loaded.
     */
    public void show() {
        showing = true;
        main.post(() -> {
            if (listener != null) listener.onConsentFormOpened();
        });
        main.post(() -> {
            showing = false;
            ConsentStatus status = ConsentInformation.getInstance(context).getConsentStatus();
            if (listener != null) listener.onConsentFormClosed(status, false);
        });
    }

    public boolean isShowing() {
        return showing;
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public Builder withAdFreeOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
