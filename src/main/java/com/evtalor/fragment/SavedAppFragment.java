/*
 * Lists the APK files saved under the app's current directory and offers share, install and delete
 * for one file from a popup menu, or delete for several from a multi-choice action mode.
 * onCreateView calls initListSavedApps, which creates the adapter that updateListSavedApps later
 * fills. updateListSavedApps scans the folder on a background thread, then swaps both
 * `listSavedAppInfo` and `files` on the UI thread. Those two lists run parallel by index, and
 * onItemClick relies on that. Checked rows build up in `selectedPackagesList`, which is emptied
 * when the action mode ends.
 */
package com.evtalor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtalor.EvtaLorApplication;
import com.evtalor.R;
import com.evtalor.adapter.SavedAppsAdapter;
import com.evtalor.utils.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SavedAppFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Entry i is the package read from files.get(i); both are replaced together in onPostExecute
     * and read by list position in onItemClick.
     */
    private List<PackageInfo> listSavedAppInfo = new ArrayList<PackageInfo>();
    /**
     * Rows checked in multi-choice mode; filled and emptied by the MultiChoiceModeListener and
     * passed as is to createDeleteMultipleDialog.
     */
    private List<PackageInfo> selectedPackagesList = new ArrayList<PackageInfo>();
    private SavedAppsAdapter adapter;
    private ListView listview;
    private View mViewFragment;
    /**
     * Null until the first scan finishes.
     */
    ArrayList<File> files;
    private TextView folderPath;
    /**
     * Kept when the action mode is created so the multi-delete dialog can close it after deleting.
     */
    private ActionMode actionMode;

    public static SavedAppFragment newInstance() {
        return new SavedAppFragment();
    }

    public SavedAppFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host attaches the returned view itself.
        mViewFragment = inflater.inflate(R.layout.fragment_saved_app, container, false);
        listview = mViewFragment.findViewById(R.id.list_saved_apps);
        folderPath = mViewFragment.findViewById(R.id.folder_path);
        // updateListSavedApps dereferences `adapter`, so it works only after this has run.
        initListSavedApps();
        return mViewFragment;
    }

    public void updateListSavedApps() {
        new AsyncTask<Void, Void, ArrayList<PackageInfo>>() {
            // A field initializer runs when the task object is built on the calling thread, so the
            // background walk and the path label both use this one directory.
            String currentDirectory = Common.getCurrentDirectory(getActivity());
            ArrayList<File> scannedFiles;

            @Override
            protected ArrayList<PackageInfo> doInBackground(Void... voids) {
                File f = new File(currentDirectory);
                // Both lists come from the same recursive walk, so their order matches as long as
                // the directory does not change between the two walks. The files replace `files`
                // only on the UI thread, together with the packages.
                scannedFiles = getListFiles(f);
                return getListPackageFromPhysicDir(currentDirectory);
            }

            @Override
            protected void onPostExecute(ArrayList<PackageInfo> listPackageFromPhysicDir) {
                super.onPostExecute(listPackageFromPhysicDir);
                // Null if the view has not been created.
                if (folderPath != null)
                    folderPath.setText(currentDirectory);
                // Clearing and refilling keeps the same list object, which is handed to the
                // adapter below.
                listSavedAppInfo.clear();
                listSavedAppInfo.addAll(listPackageFromPhysicDir);
                files = scannedFiles;
                adapter.setListFiles(files);
                adapter.setmPackageList(listSavedAppInfo);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }


    // Recursively collects the extracted APK files below the given directory
    private ArrayList<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        // This local `files` hides the field of the same name.
        File[] files = parentDir.listFiles();
        // A folder that does not exist yet lists nothing.
        if (files == null) return inFiles;
        for (File file : files) {
            if (file.isDirectory()) {
                // Subfolder results are appended at the point where the folder appears, giving a
                // depth-first order.
                inFiles.addAll(getListFiles(file));
            } else {
                // Only files with the suffix this app writes, that can be read as a package, are
                // kept. Other files, such as a partly written copy, are skipped.
                if (file.getName().endsWith(Common.APK_SUFFIX) && EvtaLorApplication.getApplicationCtx()
                        .getPackageManager().getPackageArchiveInfo(file.getPath(), 0) != null) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    /**
     * Reads each file found by getListFiles into a PackageInfo in the same order, so index i here
     * matches file i of that walk.
     */
    private ArrayList<PackageInfo> getListPackageFromPhysicDir(String dir) {
        ArrayList<PackageInfo> listPackage = new ArrayList<PackageInfo>();
        File f = new File(dir);
        ArrayList<File> inFiles = getListFiles(f);
        if (inFiles != null) {
            // The application's manager, as the fragment may be detached while this runs.
            PackageManager pm = EvtaLorApplication.getApplicationCtx().getPackageManager();
            for (File file : inFiles) {
                // Files that could not be parsed were already dropped by getListFiles, so each
                // entry added here comes from a readable archive.
                PackageInfo pi = pm.getPackageArchiveInfo(file.getPath(), 0);
                listPackage.add(pi);
            }
        }
        return listPackage;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // The popup is anchored to the tapped row, and `position` is captured for the listener.
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;
                // `position` indexes both parallel lists, so the package and its file stay paired.
                PackageInfo packageInfo = listSavedAppInfo.get(position);
                // A PackageInfo read from an archive has no source path; pointing both dirs at the
                // APK lets getApplicationLabel load the label from that file.
                packageInfo.applicationInfo.sourceDir = files.get(position).getPath();
                packageInfo.applicationInfo.publicSourceDir = files.get(position).getPath();
                final String appName = getActivity().getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
                final String appPackage = packageInfo.packageName;
                final String version = packageInfo.versionName;
                switch (item.getItemId()) {
                    case R.id.share_item:
                        // The expected name joins label, package and version: label "Notes",
                        // package "com.x.notes", version "1.2" give "<dir>/Notes_com.x.notes_1.2"
                        // followed by APK_SUFFIX.
                        File f = new File(Common.getCurrentDirectory(getActivity()) + "/" + appName + "_" + appPackage + "_" + version + Common.APK_SUFFIX);
                        if (f.exists())
                            Common.startShareIntent(appName, appPackage, version, getActivity());
                        else {
                            Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.file_not_exist), Toast.LENGTH_SHORT);
                            toast.show();
                            // After the toast, Common is asked to copy the package again; the last
                            // argument is true here and false in the install branch.
                            Common.copyFileToSdCard(packageInfo, getActivity(), true);
                        }
                        handled = true;
                        break;
                    case R.id.install_item:
                        File file = new File(Common.getCurrentDirectory(getActivity()) + "/" + appName + "_" + appPackage + "_" + version + Common.APK_SUFFIX);
                        if (file.exists()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            getActivity().startActivity(intent);
                        } else {
                            Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.file_not_exist), Toast.LENGTH_SHORT);
                            toast.show();
                            Common.copyFileToSdCard(packageInfo, getActivity(), false);
                        }
                        handled = true;
                        break;
                    case R.id.delete_item:
                        // Nothing is deleted until the user confirms in the dialog.
                        createDeleteDialog(packageInfo, appName, position);
                        handled = true;
                        break;
                    default:
                        // Any other id is not handled here.
                        handled = false;
                }
                return handled;
            }
        });
        popupMenu.inflate(R.menu.context_menu);
        popupMenu.show();
    }

    private void createDeleteDialog(final PackageInfo packageInfo, final String appName, final int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.title_delete_dialog)
                .setMessage(String.format(getActivity().getResources().getString(R.string.delete_message), appName))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Rebuilds the same name pattern as onItemClick, so it targets the file
                        // that menu entry refers to.
                        File f = new File(Common.getCurrentDirectory(getActivity()) + "/" + appName + "_" + packageInfo.packageName + "_" + packageInfo.versionName + Common.APK_SUFFIX);
                        if (f.exists()) {
                            if (f.delete()) {
                                // The row is removed only when the file was really deleted, so the
                                // list and the folder agree.
                                adapter.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Confirms, then deletes each selected package's file and removes each deleted one from the
     * adapter by object rather than by position.
     */
    private void createDeleteMultipleDialog(final List<PackageInfo> listDeleteApps) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(R.string.title_delete_dialog)
                .setMessage(R.string.delete_multiple_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (PackageInfo packageInfo : listDeleteApps) {
                            // The label is needed to rebuild the file name used when the file was
                            // saved.
                            String appName = getActivity().getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
                            File f = new File(Common.getCurrentDirectory(getActivity()) + "/" + appName + "_" + packageInfo.packageName + "_" + packageInfo.versionName + Common.APK_SUFFIX);
                            if (f.exists()) {
                                if (f.delete()) {
                                    adapter.remove(packageInfo);
                                }
                            }
                        }
                        // Finishing comes after the loop because `listDeleteApps` is
                        // `selectedPackagesList`, which onDestroyActionMode clears.
                        if (actionMode != null)
                            actionMode.finish();
                        // One refresh after all removals instead of one per file.
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void initListSavedApps() {
        adapter = new SavedAppsAdapter(getActivity());
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        listview.setLongClickable(true);
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // In modal multi-choice mode the list starts the action mode from long presses,
                // using the callback set below; returning false leaves this press unconsumed.
                listview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                return false;
            }
        });

        listview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode,
                                                  int position, long id, boolean checked) {
                // Keeps `selectedPackagesList` in step with the checked rows; unchecking removes
                // the same adapter item.
                if (checked)
                    selectedPackagesList.add(adapter.getItem(position));
                else
                    selectedPackagesList.remove(adapter.getItem(position));
                final int checkedCount = selectedPackagesList.size();
                // The title shows the running count, e.g. three checked rows give "3 Apps
                // Selected".
                mode.setTitle(checkedCount + " Apps Selected");
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.delete_menu, menu);
                // Stored so createDeleteMultipleDialog can finish the mode once deletion is done.
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled = false;
                switch (item.getItemId()) {
                    case R.id.delete:
                        // Passes the live selection list, not a copy.
                        createDeleteMultipleDialog(selectedPackagesList);
                        handled = true;
                        break;
                    default:
                        break;
                }
                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs on any end of the mode, whether finished after a delete or dismissed by the
                // user, so a new selection starts empty.
                selectedPackagesList.clear();
            }
        });
    }
}
