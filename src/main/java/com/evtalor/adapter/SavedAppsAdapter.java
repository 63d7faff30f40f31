/*
 * Adapter for saved APK files, drawing each row from two lists matched by index: mPackageList for
 * package data and mFiles for the file on disk. Callers must supply both lists in the same order
 * through setmPackageList and setListFiles. Row count comes from the package list, while a row is
 * bound only when a file exists at that index; otherwise getView returns an empty placeholder
 * view. Each bound row shows the APK's own icon and label, its size in megabytes and its
 * modification date.
 */
package com.evtalor.adapter;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtalor.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SavedAppsAdapter extends BaseAdapter {

    /**
     * Entry i of this list is the file for entry i of mPackageList, so both lists must change
     * together.
     */
    List<File> mFiles;
    List<PackageInfo> mPackageList;
    PackageManager mPackageManager;
    ViewHolder holder;
    private Activity mActivity;

    public SavedAppsAdapter(Activity activity) {

        mActivity = activity;
        mPackageManager = activity.getPackageManager();
        mFiles = new ArrayList<>();
    }
    
    /**
     * Drops the same index from both lists so they stay aligned; positions past the end are
     * ignored.
     */
    public void remove(int position) {
        if(mPackageList.size() > position) {
            mPackageList.remove(position);
            mFiles.remove(position);
        }
    }

    public void remove(PackageInfo packageInfo) {
        if(mPackageList.size() > 0) {
            // The index is looked up before the package is removed, since after removal indexOf
            // could no longer find it and the two lists would fall out of step.
            mFiles.remove(mPackageList.indexOf(packageInfo));
            mPackageList.remove(packageInfo);
        }
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {

        // This PackageInfo is changed below, so the change persists in the list the caller
        // supplied.
        final PackageInfo packageInfo = getItem(position);
        View view = null;
        if (mFiles.size() > position) {
        
        final File file = mFiles.get(position);
        
        // Point the package at the saved APK so its own icon and label are loaded
        packageInfo.applicationInfo.sourceDir = file.getPath();
        packageInfo.applicationInfo.publicSourceDir = file.getPath();
        
        Drawable appIcon = mPackageManager.getApplicationIcon(packageInfo.applicationInfo);

        String appName = mPackageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        String appPackage = packageInfo.packageName;
        String version = packageInfo.versionName;
        double bytes = 0;

        if (file.length() != 0) {
            // Converts bytes to megabytes; for example 5,242,880 bytes gives 5.0 and shows as
            // "5.00 MB". A zero-length or missing file keeps 0 and shows "0.00 MB".
            bytes = (double) file.length() / (1024 * 1024);
        }

        String apkSize = String.format("%.2f MB", bytes);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

        // lastModified is in milliseconds and is formatted in the default time zone, for example
        // as 2020/03/15.
        String modified = sdf.format(file.lastModified());
        
        // A recycled placeholder row has no holder, so it is inflated anew like a missing one.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.saved_apps_list_item, null);

            holder = new ViewHolder();
            holder.appIcon = convertView.findViewById(R.id.app_icon_image);
            holder.appName = convertView.findViewById(R.id.app_name_text_view);
            holder.appPackage = convertView.findViewById(R.id.app_package_text_view);
            holder.appVersion = convertView.findViewById(R.id.app_version_text_view);
            holder.apkSize = convertView.findViewById(R.id.apk_size);
            holder.modifiedDate = convertView.findViewById(R.id.apk_modified_date);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.appIcon.setImageDrawable(appIcon);
        holder.appName.setText(appName);
        holder.appPackage.setText(appPackage);
        holder.appVersion.setText(version);
        holder.apkSize.setText(apkSize);
        holder.modifiedDate.setText(modified);
            view = convertView;
        } else {
            // Placeholder for a row with no matching file; it has no tag, which is why a recycled
            // one is inflated anew above.
            view = new View(mActivity);
        }

        return view;
    }

    @Override public int getCount() {

        // Before setmPackageList is called the list is null, and the adapter reports no rows.
        return mPackageList == null ? 0 : mPackageList.size();
    }

    @Override public PackageInfo getItem(int position) {

        return mPackageList.get(position);
    }

    @Override public long getItemId(int position) {

        return position;
    }
    
    /**
     * Copies the entries, so later changes to the caller's list do not reach the adapter.
     */
    public void setListFiles(List<File> files) {
        mFiles.clear();
        mFiles.addAll(files);
    }

    static public class ViewHolder {

        public ImageView appIcon;
        public TextView appName;
        public TextView appPackage;
        public TextView appVersion;
        public TextView apkSize;
        public TextView modifiedDate;
    }

    /**
     * Keeps the caller's list itself, so both remove methods change that list as well.
     */
    public void setmPackageList(List<PackageInfo> mPackageList) {
        this.mPackageList = mPackageList;
    }
}
