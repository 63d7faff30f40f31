/*
 * Contract for recovering tab colors and titles and exposing three color values.
 */
package com.evtalor.interfaces;

public interface HomeRepository {
    void recoverColorsTabs();

    void recoverTitleTabs();

    void onDestroy();

    int getColorTab();
    int getDividerColorTab();
    int getIndicatorColorTab();
}
