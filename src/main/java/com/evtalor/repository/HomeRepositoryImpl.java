/*
 * Reads the tab titles and colors synchronously from Resources and announces each with an event on
 * the shared bus. The colors are stored in fields before LoadColorsTabsDisk is posted, because
 * that event carries nothing and subscribers read the colors through the getters. The titles
 * travel inside LoadTitleTabsDisk itself.
 */
package com.evtalor.repository;

import android.content.res.Resources;

import com.evtalor.R;
import com.evtalor.events.LoadColorsTabsDisk;
import com.evtalor.events.LoadTitleTabsDisk;
import com.evtalor.interfaces.HomeRepository;
import com.squareup.otto.Bus;

import java.util.Arrays;

/**
 * Reads the tab titles and colors from the resources and posts them on the presenter's bus.
 */
public class HomeRepositoryImpl implements HomeRepository {

    private Resources mResources;
    private Bus mBus;
    /**
     * Each color stays 0 until recoverColorsTabs has run.
     */
    private int colorTab;
    private int dividerColorTab;
    private int indicatorColorTab;

    public HomeRepositoryImpl(Resources resources, Bus bus) {
        mResources = resources;
        mBus = bus;
    }

    @Override public void recoverColorsTabs() {
        colorTab = mResources.getColor(R.color.tab_background);
        dividerColorTab = mResources.getColor(R.color.tab_divider);
        indicatorColorTab = mResources.getColor(R.color.tab_indicator);
        // Posted only after all three fields are set. Otto delivers on the posting thread, so
        // subscribers read the new values.
        mBus.post(new LoadColorsTabsDisk());
    }

    @Override public void recoverTitleTabs() {
        // Arrays.asList gives a fixed-size list backed by the resource array.
        mBus.post(new LoadTitleTabsDisk(Arrays.asList(mResources.getStringArray(R.array.title_tabs))));
    }

    @Override public void onDestroy() {
        // Reads are synchronous, so nothing is left running to stop.
    }

    @Override public int getColorTab() {
        return colorTab;
    }

    @Override public int getDividerColorTab() {
        return dividerColorTab;
    }

    @Override public int getIndicatorColorTab() {
        return indicatorColorTab;
    }
}
