/*
 * Home screen view contract: fills the pager from tab titles, applies the three tab colors, and
 * sets up its components.
 */
package com.evtalor.interfaces;

import java.util.List;

public interface HomeView {
    void initPresenter();

    void loadViewPager(List<String> titleTabs);

    void setColorTabs(int color);

    void setDividerColorTabs(int color);

    void setIndicatorColorTabs(int color);

    void loadSectionsTabs();

    void loadViewComponents();

    void loadTabs();
}
