package com.crashlytics.android;

import android.util.Log;

/**
 * Plain stand-in for the Crashlytics crash-report kit, which is not served and whose service is
 * not rebuilt: only the members that EvtaLorApplication and Common call. Nothing is sent anywhere;
 * logException writes the exception to the Android log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
