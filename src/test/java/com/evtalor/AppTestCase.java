/*
 * Base for the Robolectric tests. Before each test it stores a folder that does not exist yet,
 * under a JUnit temporary root, as the "Directory" setting, and it makes AsyncTasks run on the
 * calling thread. Helpers build real APKs with the aapt tool against the framework resources named
 * by the framework.res system property, register them as installed packages, name the copies the
 * app is expected to write, and drive the main looper.
 */
package com.evtalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

/**
 * Shared setup: a chosen folder that does not exist yet, AsyncTasks run in place, and installed
 * packages whose sourceDir is a small real APK made with Debian's aapt.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The rule creates the root before each test and deletes it afterwards.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    protected Context context;
    /**
     * Never created here; tests check whether the app creates it.
     */
    protected File folder;

    @Before
    public void chooseFolder() {
        context = RuntimeEnvironment.getApplication();
        folder = new File(temp.getRoot(), "EvtaLor");
        // commit writes synchronously, so the setting is stored before any activity reads it.
        context.getSharedPreferences("Settings", 0).edit().putString("Directory", folder.getPath()).commit();
        // Runnable::run runs each task inline. A test can override the executor again to hold
        // tasks back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    protected File makeApk(File apk, String packageName, String version, String label) throws Exception {
        File manifest = new File(temp.newFolder(), "AndroidManifest.xml");
        try (FileWriter writer = new FileWriter(manifest)) {
            // The manifest holds only the package, versionName and label, with the strings
            // inserted unescaped.
            writer.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + packageName + "\" android:versionName=\"" + version + "\"><application android:label=\""
                + label + "\"/></manifest>");
        }
        // Parent folders are made first, so aapt can write into the chosen folder before the app
        // has created it.
        apk.getParentFile().mkdirs();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
            System.getProperty("framework.res"), "-F", apk.getPath()).inheritIO().start();
        // The test fails here unless aapt exits with 0.
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    protected PackageInfo install(String packageName, String label, int flags) throws Exception {
        // The version is always "1.0", which matches the name that copyOf builds.
        File apk = makeApk(new File(temp.getRoot(), packageName + ".apk"), packageName, "1.0", label);
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        // sourceDir is pointed at the built file, so extraction reads these bytes.
        info.applicationInfo.sourceDir = apk.getPath();
        // Flags are OR-ed in; for example, FLAG_SYSTEM marks the package as a system app.
        info.applicationInfo.flags |= flags;
        shadowOf(pm).installPackage(info);
        return info;
    }

    /** The copy that the app writes for a package, as <label>_<package>_<version>_AExtr.apk. */
    protected File copyOf(String label, String packageName) {
        return new File(folder, label + "_" + packageName + "_1.0_AExtr.apk");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that a background thread posts. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds in all, before the final check fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(true, condition.getAsBoolean());
    }
}
