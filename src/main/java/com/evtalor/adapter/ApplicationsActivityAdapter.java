/*
 * Adapter that lists installed packages by icon, label, package name and version, with a filter on
 * the app label. mPackageList keeps the full list and filteredList holds what is shown. Both start
 * as the same list, and PackageFilter replaces filteredList, then refreshes the view. Each row's
 * share icon carries its current PackageInfo in its tag. A tap shares the APK already saved in the
 * current directory, or copies it there first when no such file exists.
 */
package com.evtalor.adapter;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtalor.R;
import com.evtalor.utils.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApplicationsActivityAdapter extends BaseAdapter implements Filterable {

    /**
     * Full, unfiltered list; every filter pass searches this one.
     */
    private List<PackageInfo> mPackageList;
    /**
     * List the view actually shows; getCount, getItem and the share-icon tags all index into it.
     */
    private List<PackageInfo> filteredList;
    private PackageManager mPackageManager;
    private Activity mActivity;
    /**
     * Shared across calls and reassigned on every getView, so it only describes the row being
     * bound at that moment.
     */
    private ViewHolder holder;
    private PackageFilter packageFilter;

    public ApplicationsActivityAdapter(Activity activity, List<PackageInfo> packageList,
        PackageManager packageManager) {

        mActivity = activity;
        mPackageList = packageList;
        filteredList = packageList;
        mPackageManager = packageManager;
        // Creates the filter right away, so later getFilter calls return this same instance.
        getFilter();
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {

        final PackageInfo packageInfo = (PackageInfo) getItem(position);

        Drawable appIcon = mPackageManager.getApplicationIcon(packageInfo.applicationInfo);

        String appName = mPackageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        String appPackage = packageInfo.packageName;
        String version = packageInfo.versionName;

        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.applications_list_item, null);

            holder = new ViewHolder();
            holder.appIcon = convertView.findViewById(R.id.app_icon_image);
            holder.shareIcon = convertView.findViewById(R.id.share_icon_image);
            holder.shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current package is kept in the tag, since rows are recycled
                    PackageInfo packageInfo = (PackageInfo) v.getTag();
                    String appName = mPackageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                    String appPackage = packageInfo.packageName;
                    String version = packageInfo.versionName;

                    // The path must match the name used when saving; for label "Maps", package
                    // "com.x.maps" and version "1.0" it is the current directory plus
                    // "/Maps_com.x.maps_1.0" followed by Common.APK_SUFFIX.
                    File f = new File(Common.getCurrentDirectory(mActivity) + "/" + appName + "_" + appPackage + "_" +
                        version + Common.APK_SUFFIX);

                    // An existing file is shared directly; otherwise the package goes to
                    // copyFileToSdCard with its flag set to true.
                    if (f.exists()) {
                        Common.startShareIntent(appName, appPackage, version, mActivity);
                    } else {
                        Common.copyFileToSdCard(packageInfo, mActivity, true);
                    }
                }
            });
            holder.appName = convertView.findViewById(R.id.app_name_text_view);
            holder.appPackage = convertView.findViewById(R.id.app_package_text_view);
            holder.appVersion = convertView.findViewById(R.id.app_version_text_view);

            if (convertView != null) {
                convertView.setTag(holder);
            }

            try {
                // A newly inflated row gets its package tag here; recycled rows are retagged in
                // the else branch, so a tap always reads the package now shown rather than the one
                // the row was created for.
                holder.shareIcon.setTag(filteredList.get(position));
            } catch (NullPointerException e){
            }

        } else {
            try {
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.shareIcon.setTag(filteredList.get(position));
            } catch (NullPointerException e) {
            }
        }

        // Both branches leave the holder in the row's tag, so it is read back here before binding
        // the texts and icon.
        holder = (ViewHolder) convertView.getTag();
        holder.appIcon.setImageDrawable(appIcon);
        holder.appName.setText(appName);
        holder.appPackage.setText(appPackage);
        holder.appVersion.setText(version);

        return convertView;
    }

    @Override public int getCount() {
        return filteredList.size();
    }

    @Override public Object getItem(int position) {
        return filteredList.get(position);
    }

    @Override public long getItemId(int position) {
        // IDs are positions in filteredList, so the same package gets a different ID after the
        // filter changes.
        return position;
    }

    static public class ViewHolder {

        public ImageView appIcon;
        public ImageView shareIcon;
        public TextView appName;
        public TextView appPackage;
        public TextView appVersion;
    }

    @Override public Filter getFilter() {

        if (packageFilter == null) {
            packageFilter = new PackageFilter();
        }
        return packageFilter;
    }

    private class PackageFilter extends Filter {

        /**
         * Runs off the UI thread as Filter requires; it only reads mPackageList and returns
         * results without touching filteredList.
         */
        @Override protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            // A null or empty constraint returns the whole unfiltered list.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<PackageInfo> tempList = new ArrayList<>();

                for (PackageInfo packageInfo : mPackageList) {
                    String appName =
                        mPackageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                    // Case-insensitive substring match on the label; for example "map" matches
                    // "Google Maps" but not a package whose label lacks those letters.
                    if (appName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tempList.add(packageInfo);
                    }
                }

                filterResults.count = tempList.size();
                filterResults.values = tempList;
            } else {
                filterResults.count = mPackageList.size();
                filterResults.values = mPackageList;
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, so swapping the shown list and notifying happen together
            // there.
            filteredList = (ArrayList<PackageInfo>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list the adapter shows, not a copy.
     */
    public List<PackageInfo> getFilteredList() {
        return filteredList;
    }
}
