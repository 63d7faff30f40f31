/*
 * Presenter contract for the home screen: starts tab loading, receives disk-loaded tab colors and
 * titles through Otto subscriptions, and releases resources.
 */
package com.evtalor.interfaces;

import com.evtalor.events.LoadColorsTabsDisk;
import com.evtalor.events.LoadTitleTabsDisk;
import com.squareup.otto.Subscribe;

public interface HomePresenter {

    public void loadSectionsTabs();

    @Subscribe
    void onLoadColorTabsDiskSuccess(LoadColorsTabsDisk events);

    @Subscribe
    void onLoadTitleTabsDiskSuccess(LoadTitleTabsDisk events);

    void onDestroy();
}
