/*
 * Pager adapter whose tab titles decide how many pages exist and what each tab is called. Pages at
 * the positions Common.APPLICATION_FRAGMENT and Common.SAVED_APP_FRAGMENT get the installed-apps
 * and saved-apps fragments, and any other position gets a DefaultFragment. getChildFragment looks
 * fragments up in the manager passed to the constructor, the same manager the base class uses to
 * hold the pages.
 */
package com.evtalor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.evtalor.fragment.ApplicationsFragment;
import com.evtalor.fragment.DefaultFragment;
import com.evtalor.fragment.SavedAppFragment;
import com.evtalor.utils.Common;

import java.util.List;

public class HomePagerAdapter extends FragmentPagerAdapter {

    private List<String> mListTitleTabs;
    private FragmentManager fragmentManager;

    public HomePagerAdapter(List<String> listTitleTabs, FragmentManager childFragmentManager) {

        super(childFragmentManager);

        mListTitleTabs = listTitleTabs;
        fragmentManager = childFragmentManager;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null or empty title list yields an empty title and, through getCount, zero pages.
        return mListTitleTabs != null && !mListTitleTabs.isEmpty() ?
            mListTitleTabs.get(position) : "";
    }

    @Override
    public int getCount() {
        return mListTitleTabs != null && !mListTitleTabs.isEmpty() ?
            mListTitleTabs.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {

        // FragmentPagerAdapter calls this only when the manager holds no fragment for the position
        // yet, so a new instance is created once per page.
        switch (position) {

            case Common.APPLICATION_FRAGMENT:
                return ApplicationsFragment.newInstance();
            case Common.SAVED_APP_FRAGMENT:
                return SavedAppFragment.newInstance();
            default:
                return DefaultFragment.newInstance();
        }
    }
    
    /**
     * The index counts into the manager's fragment list, not pager positions; null is returned
     * when the manager holds no fragments.
     */
    public Fragment getChildFragment(int index){
        List<Fragment> list = fragmentManager.getFragments();
        if(list.size() > 0) {
            return list.get(index);
        }
        return null;
    }
}
