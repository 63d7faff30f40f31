/*
 * Tests for the applications page, each starting a HomeActivity after installing packages built by
 * aapt. They cover the hide-system-apps setting and the reload on resume, the label search, a
 * single tap extracting a byte-for-byte copy with a toast, multi-select extraction, the share icon
 * with and without an existing copy, and a failed extract.
 */
package com.evtalor.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.evtalor.AppTestCase;
import com.evtalor.R;
import com.evtalor.activity.HomeActivity;
import com.evtalor.adapter.ApplicationsActivityAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ApplicationsFragmentTest extends AppTestCase {

    /**
     * Kept so tests can pause and resume the activity and reach it.
     */
    private ActivityController<HomeActivity> controller;

    private ListView start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        return controller.get().findViewById(R.id.list_applications);
    }

    private static ApplicationsActivityAdapter adapter(ListView list) {
        return (ApplicationsActivityAdapter) list.getAdapter();
    }

    /**
     * Package names in the order of the filtered list the adapter shows, so an index here is a
     * list position.
     */
    private static List<String> packages(ListView list) {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : adapter(list).getFilteredList()) names.add(info.packageName);
        return names;
    }

    /**
     * Returns -1 when the package is not shown.
     */
    private static int position(ListView list, String packageName) {
        return packages(list).indexOf(packageName);
    }

    @Test
    public void systemAppsHiddenOnlyWhileTheSettingIsOn() throws Exception {
        install("com.example.maps", "Maps", 0);
        // Only the first carries FLAG_SYSTEM; the other three are installed as ordinary packages
        // and are still expected to be hidden, so hiding depends on the package name as well as
        // the flag.
        String[] system = {"com.vendor.clock", "com.android.calendar", "com.google.android.youtube",
            "com.sec.android.app.launcher"};
        install(system[0], "Clock", ApplicationInfo.FLAG_SYSTEM);
        for (int i = 1; i < system.length; i++) install(system[i], "System " + i, 0);
        // Set before start so the first onResume already sees it.
        context.getSharedPreferences("Settings", 0).edit().putBoolean("IsHide", true).commit();

        ListView list = start();
        assertTrue(packages(list).contains("com.example.maps"));
        for (String name : system) assertFalse(name, packages(list).contains(name));

        // Back from the settings with the setting off, the list is loaded again
        context.getSharedPreferences("Settings", 0).edit().putBoolean("IsHide", false).commit();
        // Pause then resume calls onResume again, which builds a new adapter on the same ListView.
        controller.pause().resume();
        for (String name : system) assertTrue(name, packages(list).contains(name));
    }

    @Test
    public void searchNarrowsByLabelAndEmptySearchRestores() throws Exception {
        install("com.example.maps", "Maps", 0);
        install("com.example.notes", "Notes", 0);
        ListView list = start();
        // Includes any packages Robolectric reports besides the two installed here.
        int all = list.getAdapter().getCount();
        EditText search = controller.get().findViewById(R.id.search_edit_text);

        // Upper-case "MAP" must match "Maps", so the label match ignores case.
        search.setText("MAP");
        // Filtering runs on a worker thread and publishes its results through the main looper,
        // hence the polling wait.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("com.example.maps", packages(list).get(0));

        search.setText("");
        // An empty search gives back the full list.
        waitFor(() -> list.getAdapter().getCount() == all);
    }

    @Test
    public void tapExtractsTheApk() throws Exception {
        PackageInfo maps = install("com.example.maps", "Maps", 0);
        ListView list = start();

        // The position comes from the filtered list; no row view is needed for the click.
        list.performItemClick(null, position(list, "com.example.maps"), 0);
        // Runs what the extraction posts back to the main thread, such as the toast.
        idle();

        File copy = copyOf("Maps", "com.example.maps");
        assertArrayEquals(Files.readAllBytes(new File(maps.applicationInfo.sourceDir).toPath()),
            Files.readAllBytes(copy.toPath()));
        // The success toast names the path of the copy.
        assertEquals(context.getString(R.string.extract_success, copy.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkedAppsAreExtractedTogether() throws Exception {
        install("com.example.maps", "Maps", 0);
        install("com.example.notes", "Notes", 0);
        ListView list = start();

        // Calls the long-click listener directly to switch the list to modal choice; checking rows
        // then starts the action mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.setItemChecked(position(list, "com.example.maps"), true);
        list.setItemChecked(position(list, "com.example.notes"), true);
        // The extract button lives in the action mode's bar, so it is searched for from the decor
        // view.
        controller.get().getWindow().getDecorView().findViewById(R.id.extract).performClick();
        idle();

        assertTrue(copyOf("Maps", "com.example.maps").exists());
        assertTrue(copyOf("Notes", "com.example.notes").exists());
    }

    @Test
    public void shareIconSharesTheCopyExtractingItFirstWhenMissing() throws Exception {
        install("com.example.maps", "Maps", 0);
        ListView list = start();
        File copy = copyOf("Maps", "com.example.maps");

        // Two rounds: the first has no copy yet and must extract it, the second reuses it; both
        // must start a chooser whose inner send intent carries the copy's file Uri.
        for (int i = 0; i < 2; i++) {
            list.getAdapter().getView(position(list, "com.example.maps"), null, list)
                .findViewById(R.id.share_icon_image).performClick();
            idle();
            assertTrue(copy.exists());
            Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void failedExtractIsReportedAndNotShared() throws Exception {
        install("com.example.maps", "Maps", 0);
        // newFile creates a regular file, so a folder beneath it cannot be created and the copy
        // fails.
        folder = new File(temp.newFile(), "EvtaLor");
        context.getSharedPreferences("Settings", 0).edit().putString("Directory", folder.getPath()).commit();
        ListView list = start();

        list.getAdapter().getView(position(list, "com.example.maps"), null, list)
            .findViewById(R.id.share_icon_image).performClick();
        idle();

        assertEquals(context.getString(R.string.extract_failed, copyOf("Maps", "com.example.maps").getPath()),
            ShadowToast.getTextOfLatestToast());
        // Nothing is started after the failure.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
