/*
 * Starts crash reporting by attaching an enabled Crashlytics kit through Fabric when the process
 * creates the application, then keeps the instance in a static field so other code can reach it
 * and its application context without holding a Context of its own.
 */
package com.evtalor;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Application, {@code EvtaLorApplication} maintain and create static {@code Application}
 * singleton for all the application.
 *
 */
public class EvtaLorApplication extends Application {

    private static EvtaLorApplication mEvtaLorApplication;

    @Override public void onCreate() {
        super.onCreate();

        Crashlytics crashlytics = new Crashlytics.Builder().disabled(false).build();
        Fabric.with(this, crashlytics);

        // The field is set only at the end of onCreate, so both static accessors rely on the
        // platform having created the application first.
        mEvtaLorApplication = this;
    }

    public static EvtaLorApplication getApplication() {
        return mEvtaLorApplication;
    }

    /**
     * Get ApplicationContext
     */
    public static Context getApplicationCtx() {
        return mEvtaLorApplication.getApplicationContext();
    }
}
