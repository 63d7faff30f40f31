/*
 * One test drives the home screen from start to end: tab titles and colors from the resources, the
 * saved apps page listing a copy already in the folder, and the settings menu item starting
 * SettingsActivity.
 */
package com.evtalor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.evtalor.AppTestCase;
import com.evtalor.R;
import com.evtalor.fragment.SavedAppFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeActivityTest extends AppTestCase {

    @Test
    public void showsTabsFromResourcesSavedPageAndSettings() throws Exception {
        // Writes a copy into the folder before the activity starts, so the saved apps page has
        // exactly one entry to list.
        makeApk(copyOf("Maps", "com.example.maps"), "com.example.maps", "1.0", "Maps");
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Resources res = activity.getResources();

        PagerSlidingTabStrip tabs = activity.findViewById(R.id.tabs);
        // The strip's first child holds one view per tab.
        LinearLayout tabViews = (LinearLayout) tabs.getChildAt(0);
        String[] titles = res.getStringArray(R.array.title_tabs);
        // Exactly two tabs are expected.
        assertEquals(2, tabViews.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // Compared ignoring case because the strip can show titles in capitals.
            assertTrue(titles[i].equalsIgnoreCase(((TextView) tabViews.getChildAt(i)).getText().toString()));
        }
        assertEquals(res.getColor(R.color.tab_background), ((ColorDrawable) tabs.getBackground()).getColor());
        assertEquals(res.getColor(R.color.tab_divider), tabs.getDividerColor());
        assertEquals(res.getColor(R.color.tab_indicator), tabs.getIndicatorColor());

        // Selecting the saved apps page lists what is in the folder
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Runs what the rescan posts to the main looper.
        idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof SavedAppFragment);
        // One row, for the APK written at the start.
        assertEquals(1, ((ListView) activity.findViewById(R.id.list_saved_apps)).getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.settings_item);
        // Robolectric records the started intent instead of launching the activity.
        assertEquals(SettingsActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
