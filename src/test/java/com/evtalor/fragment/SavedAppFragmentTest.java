/*
 * Tests for the saved apps page: copies in the chosen folder listed with their details, the row
 * popup's share, install and delete, re-extraction when a shared copy lies outside the folder's
 * top level, multi-select delete, row view reuse, and a scan that finishes after the activity is
 * destroyed. Copies are either built by aapt under the expected names or written by tapping apps
 * on the applications page.
 */
package com.evtalor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtalor.AppTestCase;
import com.evtalor.R;
import com.evtalor.activity.HomeActivity;
import com.evtalor.adapter.SavedAppsAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SavedAppFragmentTest extends AppTestCase {

    private HomeActivity activity;

    /**
     * Page 1 is the saved apps page; selecting it makes HomeActivity ask the fragment to rescan.
     */
    private ListView startOnSavedPage() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        return activity.findViewById(R.id.list_saved_apps);
    }

    private File saved(String label, String packageName) throws Exception {
        // Named by copyOf, so the file looks like one the app wrote.
        return makeApk(copyOf(label, packageName), packageName, "1.0", label);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row and picks an item of the popup that it opens. */
    private void choose(ListView list, int position, int itemId) {
        // The row's child view is passed as the clicked view, with the position also used as the
        // id.
        list.performItemClick(list.getChildAt(position), position, position);
        // The popup is added through the window manager; the shadow records added views in order,
        // so the last one is the newest popup.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The popup's menu list sits somewhere inside that view, so it is searched for.
        ListView menu = findList(views.get(views.size() - 1));
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The menu adapter's items are MenuItems; the one with the wanted id is clicked.
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) menu.performItemClick(null, i, i);
        }
        idle();
    }

    /**
     * Searches depth-first and returns the first ListView found, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    @Test
    public void pageSelectedBeforeTheFolderExistsListsNothing() {
        assertEquals(0, startOnSavedPage().getAdapter().getCount());
        // Listing an empty page must not create the folder.
        assertFalse(folder.exists());
    }

    @Test
    public void extractedCopiesAreListedWithTheirDetails() throws Exception {
        install("com.example.maps", "Maps", 0);
        install("com.example.notes", "Notes", 0);
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView apps = activity.findViewById(R.id.list_applications);
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            // Only the packages installed here are tapped, skipping any Robolectric reports by
            // itself; no search is active, so item positions match list positions.
            if (((PackageInfo) apps.getAdapter().getItem(i)).packageName.startsWith("com.example.")) apps.performItemClick(null, i, i);
        }
        idle();

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        ListView list = activity.findViewById(R.id.list_saved_apps);
        // The page shows the folder it scanned.
        assertEquals(folder.getPath(), ((TextView) activity.findViewById(R.id.folder_path)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String label = text(row, R.id.app_name_text_view);
            // The expected file name is rebuilt from the label and package that the row shows.
            File copy = copyOf(label, text(row, R.id.app_package_text_view));
            assertTrue(copy.exists());
            assertEquals("1.0", text(row, R.id.app_version_text_view));
            // Size in MB with two decimals; for example, 1572864 bytes gives "1.50 MB" in a locale
            // with a decimal point.
            assertEquals(String.format("%.2f MB", copy.length() / (1024.0 * 1024)), text(row, R.id.apk_size));
            // The date is formatted as year/month/day, for example 2020/01/31.
            assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(copy.lastModified()), text(row, R.id.apk_modified_date));
        }
    }

    @Test
    public void popupSharesInstallsAndDeletes() throws Exception {
        File copy = saved("Maps", "com.example.maps");
        ListView list = startOnSavedPage();

        choose(list, 0, R.id.share_item);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share goes through a chooser that wraps the send intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.fromFile(copy), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
            .getParcelableExtra(Intent.EXTRA_STREAM));

        choose(list, 0, R.id.install_item);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(copy), install.getData());
        // Install opens the file with VIEW and the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());

        choose(list, 0, R.id.delete_item);
        // Delete asks first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(copy.exists());
        // The row disappears along with the file.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void shareOfACopyOutsideTheFolderExtractsItThereAndShares() throws Exception {
        // The copy has the usual name but sits in the subfolder "old", and the page still lists it
        // as row 0.
        File elsewhere = makeApk(new File(folder, "old/Maps_com.example.maps_1.0_AExtr.apk"),
            "com.example.maps", "1.0", "Maps");
        ListView list = startOnSavedPage();

        choose(list, 0, R.id.share_item);
        assertEquals(activity.getString(R.string.extract_success, copyOf("Maps", "com.example.maps").getPath()),
            ShadowToast.getTextOfLatestToast());
        // A copy of the same length now exists at the expected top-level path.
        assertEquals(elsewhere.length(), copyOf("Maps", "com.example.maps").length());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void checkedRowsAreDeletedTogether() throws Exception {
        File maps = saved("Maps", "com.example.maps");
        File notes = saved("Notes", "com.example.notes");
        ListView list = startOnSavedPage();

        // The long-click listener switches to modal choice, and the first checked row starts the
        // action mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // The delete button is found in the action mode's bar through the decor view.
        activity.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(maps.exists());
        assertFalse(notes.exists());
        assertEquals(0, list.getAdapter().getCount());
        // No checked rows remain after the delete.
        assertEquals(0, list.getCheckedItemCount());
    }

    @Test
    public void rowWithAFileReusesAPlaceholderRow() throws Exception {
        saved("Maps", "com.example.maps");
        ListView list = startOnSavedPage();
        SavedAppsAdapter adapter = (SavedAppsAdapter) list.getAdapter();
        // Two entries for the same package, so both rows describe one file.
        adapter.setmPackageList(new ArrayList<>(Arrays.asList(adapter.getItem(0), adapter.getItem(0))));

        // The view built for row 1 is handed back as the view to reuse for row 0, which must still
        // show the label.
        View placeholder = adapter.getView(1, null, list);
        assertEquals("Maps", text(adapter.getView(0, placeholder, list), R.id.app_name_text_view));
    }

    @Test
    public void scanFinishesAfterTheScreenIsLeft() throws Exception {
        saved("Maps", "com.example.maps");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.list_saved_apps);
        List<Runnable> scans = new ArrayList<>();
        // Tasks are queued instead of run, holding the scan until after the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        idle();

        // The activity is fully torn down before the queued scan runs.
        controller.pause().stop().destroy();
        for (Runnable scan : scans) scan.run();
        idle();
        // The list held from before still gets the scan's single result.
        assertEquals(1, list.getAdapter().getCount());
    }
}
