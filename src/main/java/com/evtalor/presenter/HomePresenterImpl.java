package com.evtalor.presenter;

import com.evtalor.events.LoadColorsTabsDisk;
import com.evtalor.events.LoadTitleTabsDisk;
import com.evtalor.interfaces.HomePresenter;
import com.evtalor.interfaces.HomeRepository;
import com.evtalor.interfaces.HomeView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

/**
 * Asks the repository for the tab titles and colors and hands them to the view as the bus
 * delivers them.
 */
public class HomePresenterImpl implements HomePresenter {

    private HomeView mHomeView;
    private HomeRepository mHomeRepository;
    private Bus mBus;

    public HomePresenterImpl(HomeView homeView, HomeRepository homeRepository, Bus bus) {
        mHomeView = homeView;
        mHomeRepository = homeRepository;
        mBus = bus;
        mBus.register(this);
    }

    @Override public void loadSectionsTabs() {
        mHomeRepository.recoverTitleTabs();
        mHomeRepository.recoverColorsTabs();
    }

    // Otto reads @Subscribe on this class only, not on the interface.
    @Subscribe
    @Override public void onLoadColorTabsDiskSuccess(LoadColorsTabsDisk events) {
        mHomeView.setColorTabs(mHomeRepository.getColorTab());
        mHomeView.setDividerColorTabs(mHomeRepository.getDividerColorTab());
        mHomeView.setIndicatorColorTabs(mHomeRepository.getIndicatorColorTab());
    }

    @Subscribe
    @Override public void onLoadTitleTabsDiskSuccess(LoadTitleTabsDisk events) {
        mHomeView.loadViewPager(events.getTitleTabs());
        mHomeView.loadTabs();
    }

    @Override public void onDestroy() {
        mBus.unregister(this);
        mHomeRepository.onDestroy();
    }
}
