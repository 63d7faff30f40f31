package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Plain stand-in for Fabric, which is not served: starting a kit does nothing, since the
 * Crashlytics stand-in only writes to the Android log.
 */
public class Fabric {

    public static void with(Context context, Crashlytics kit) {
    }
}
