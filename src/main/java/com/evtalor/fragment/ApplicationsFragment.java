/*
 * Lists installed packages in a ListView backed by ApplicationsActivityAdapter. onCreateView wires
 * the search field and the list listeners once. onResume builds a new adapter from the package
 * manager each time, so the adapter field is null until the first resume. A long press turns on
 * modal multi-choice, whose callbacks collect the checked packages in one list; the extract action
 * hands that list to Common.copyListFilesToSdCard, and the end of the mode empties it.
 */
package com.evtalor.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evtalor.R;
import com.evtalor.adapter.ApplicationsActivityAdapter;
import com.evtalor.utils.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed apps, without the system ones when the setting hides them. A tap extracts
 * the app's APK, the search field filters by label, and a multi-select mode extracts several.
 */
public class ApplicationsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Packages checked in the current action mode, taken from the filtered list and emptied in
     * onDestroyActionMode.
     */
    private List<PackageInfo> selectedPackagesList = new ArrayList<PackageInfo>();
    /**
     * Replaced on every resume and null before the first one.
     */
    private ApplicationsActivityAdapter adapter;
    private ListView listview;
    private EditText searchText;

    public static ApplicationsFragment newInstance() {
        return new ApplicationsFragment();
    }

    public ApplicationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_applications, container, false);
        listview = view.findViewById(R.id.list_applications);
        searchText = view.findViewById(R.id.search_edit_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text can change before onResume has made an adapter; filtering is then
                // skipped, and onResume applies the text itself.
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Only the listeners are set here; the adapter is attached in onResume.
        initListApplications();
        return view;
    }

    /**
     * Reloads the list on every resume, so the hide-system-apps setting applies on return from
     * the settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        PackageManager pm = getActivity().getPackageManager();
        // Flag 0 asks for no extra package details. The result is copied into a new list before
        // being passed on.
        List<PackageInfo> packages = new ArrayList<PackageInfo>(pm.getInstalledPackages(0));
        adapter = new ApplicationsActivityAdapter(getActivity(), Common.getListWithoutSystemApp(packages, getActivity()), pm);
        listview.setAdapter(adapter);
        // A new adapter starts unfiltered, so text left in the field is applied again; for
        // example, "MAP" typed before opening the settings still narrows the list on return.
        if (searchText.length() > 0)
            adapter.getFilter().filter(searchText.getText());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The third argument is false here; the multi-select path uses copyListFilesToSdCard
        // instead.
        Common.copyFileToSdCard((PackageInfo) adapter.getItem(position), getActivity(), false);
    }

    private void initListApplications() {
        listview.setOnItemClickListener(this);
        listview.setLongClickable(true);
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press switches the list to modal multi-choice, as on the saved apps page.
                listview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                // False leaves the press unconsumed. Once the choice mode is modal, checking a row
                // starts the action mode set up below.
                return false;
            }
        });

        listview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Positions index the list shown, which the search may have narrowed.
                PackageInfo packageInfo = adapter.getFilteredList().get(position);
                if (checked)
                    selectedPackagesList.add(packageInfo);
                else
                    selectedPackagesList.remove(packageInfo);
                // For example, two checked rows give the title "2 Apps Selected".
                mode.setTitle(selectedPackagesList.size() + " Apps Selected");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.extract_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False because the menu needs no change after it is created.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.extract) {
                    Common.copyListFilesToSdCard(selectedPackagesList, getActivity());
                    // Finishing the mode triggers onDestroyActionMode, which clears the selection.
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Cleared so the next mode starts empty; the list stays in modal choice mode.
                selectedPackagesList.clear();
            }
        });
    }
}
