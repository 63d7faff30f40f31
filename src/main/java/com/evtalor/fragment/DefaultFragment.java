package com.evtalor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The page shown for any tab past the applications and saved apps pages: an empty view.
 */
public class DefaultFragment extends Fragment {

    public static DefaultFragment newInstance() {
        return new DefaultFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }
}
