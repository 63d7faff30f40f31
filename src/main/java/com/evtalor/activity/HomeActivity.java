/*
 * Shows the home screen: onCreate inflates the layout, finds the tab strip and pager, builds the
 * presenter on a new Otto bus that it shares with the repository, and then asks for the tabs. The
 * presenter calls back through the HomeView methods: loadViewPager and loadTabs once the titles
 * arrive, and the three color setters once the colors arrive. The views must be found before the
 * presenter's callbacks touch tabs and pager, and the presenter must exist before loadSectionsTabs
 * runs. The options menu opens SettingsActivity.
 */
package com.evtalor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.evtalor.R;
import com.evtalor.adapter.HomePagerAdapter;
import com.evtalor.fragment.SavedAppFragment;
import com.evtalor.interfaces.HomePresenter;
import com.evtalor.interfaces.HomeView;
import com.evtalor.presenter.HomePresenterImpl;
import com.evtalor.repository.HomeRepositoryImpl;
import com.evtalor.utils.Common;
import com.squareup.otto.Bus;

import java.util.List;

/**
 * The launcher: tabs for the applications and saved apps pages, and the way to the settings.
 */
public class HomeActivity extends AppCompatActivity implements HomeView {

    /**
     * Created in initPresenter; onDestroy uses it to unregister from the bus.
     */
    private HomePresenter mHomePresenter;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private HomePagerAdapter adapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        loadViewComponents();
        // The views are already found at this point, because the bus can deliver the titles and
        // colors while loadSectionsTabs is still running.
        initPresenter();
        loadSectionsTabs();
    }

    @Override protected void onDestroy() {
        // Detaches the presenter from the bus and lets the repository stop before the activity
        // goes away.
        mHomePresenter.onDestroy();
        super.onDestroy();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings_item) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Any other item gets the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override public void initPresenter() {
        // A fresh bus for each activity, shared only by this presenter and its repository, so
        // events from one activity never reach another's presenter.
        Bus bus = new Bus();
        mHomePresenter = new HomePresenterImpl(this, new HomeRepositoryImpl(getResources(), bus), bus);
    }

    @Override public void loadViewPager(List<String> titleTabs) {
        // Kept in a field because the page-change listener in loadTabs looks up the saved apps
        // fragment through it.
        adapter = new HomePagerAdapter(titleTabs, getSupportFragmentManager());
        pager.setAdapter(adapter);
    }

    @Override public void setColorTabs(int color) {
        tabs.setBackgroundColor(color);
    }

    @Override public void setDividerColorTabs(int color) {
        tabs.setDividerColor(color);
    }

    @Override public void setIndicatorColorTabs(int color) {
        tabs.setIndicatorColor(color);
    }

    @Override public void loadSectionsTabs() {
        mHomePresenter.loadSectionsTabs();
    }

    @Override public void loadViewComponents() {
        // Must run before the presenter posts, since loadTabs and the color setters use these
        // fields.
        tabs = findViewById(R.id.tabs);
        pager = findViewById(R.id.pager);
    }

    @Override public void loadTabs() {
        // The strip reads its tabs from the pager's adapter, so loadViewPager has to run first, as
        // the presenter does.
        tabs.setViewPager(pager);
        // Set on the strip rather than on the pager, because the strip installs its own listener
        // on the pager and forwards page changes to this one.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // ViewPager calls this when the page changes, not for the page shown at start.
            @Override public void onPageSelected(int position) {
                // The saved apps page rescans the folder each time it is shown.
                if (position == Common.SAVED_APP_FRAGMENT) {
                    ((SavedAppFragment) adapter.getChildFragment(Common.SAVED_APP_FRAGMENT)).updateListSavedApps();
                }
            }
        });
    }
}
