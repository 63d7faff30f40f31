/*
 * Copies installed apps' APK files into a directory chosen in the "Settings" preferences on
 * external storage, optionally opens a share chooser for a single copy, and filters system apps
 * out of package lists. copyFileToSdCard runs one CopyFiles task, which shows a spinner, copies
 * one APK, then shows a result toast and may share it. copyListFilesToSdCard runs CopyListFiles,
 * which copies many APKs behind a horizontal percentage bar. Every copy is named
 * directory/label_package_version plus APK_SUFFIX, and that pattern is rebuilt separately for
 * copying, for the toast and for sharing.
 */
package com.evtalor.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.evtalor.EvtaLorApplication;
import com.evtalor.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Common {

    /**
     * Evaluated once, when the class loads, from the external storage root at that moment.
     */
    public static final String DEFAULT_FILE_PATH = Environment.getExternalStorageDirectory() + "/EvtaLor";
    /**
     * Ends every extracted file name, after label_package_version.
     */
    public static final String APK_SUFFIX = "_AExtr.apk";

    /**
     * Preferences file read by both getCurrentDirectory and isHideSystemApp; DIRECTORY_KEY holds a
     * string and IS_HIDE_KEY holds a boolean.
     */
    public static final String PREFS_SETTINGS = "Settings";
    public static final String DIRECTORY_KEY = "Directory";
    public static final String IS_HIDE_KEY = "IsHide";
    public static final String FRAGMENT_HOME_ = "fragment_default";

    public static final int APPLICATION_FRAGMENT = 0;
    public static final int SAVED_APP_FRAGMENT = 1;

    public static String getCurrentDirectory(Context ctx) {
        // When no directory has been saved, DEFAULT_FILE_PATH is used.
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return settings.getString(DIRECTORY_KEY, DEFAULT_FILE_PATH);
    }

    /**
     * Defaults to false, so system apps stay in lists until the setting is saved as true.
     */
    private static boolean isHideSystemApp(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_SETTINGS, Context.MODE_PRIVATE);
        return settings.getBoolean(IS_HIDE_KEY, false);
    }

    /*
      copy file .apk in sdcard with specific name
    */
    public static void copyFileToSdCard(PackageInfo packageInfo, Context ctx, Boolean isShare)
    {
        // sourceDir is the installed APK's path, and the app label read through PackageManager
        // becomes the first part of the copy's name.
        String apkPath = packageInfo.applicationInfo.sourceDir;
        PackageManager packageManager = ctx.getPackageManager();
        String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        String packageName = packageInfo.packageName;
        String version = packageInfo.versionName;

        // The dialog is created on the caller's thread and handed to the task, which shows it
        // before the copy and cancels it afterwards.
        ProgressDialog progress = new ProgressDialog(ctx);
        new CopyFiles(progress, apkPath, appName, packageName, version, ctx, isShare).execute();
    }


    /**
     * Batch extractor: onPreExecute shows the bar, doInBackground copies each package in turn and
     * publishes a percentage after each one, and onPostExecute dismisses the bar.
     */
    private static class CopyListFiles extends AsyncTask<Void, Integer, Void>
    {
        ProgressDialog mProgressDialog;
        Context mContext;
        String currentDirectory;
        List<PackageInfo> mListPackage;

        public CopyListFiles(List<PackageInfo> listPackage, Context ctx)
        {
            mContext = ctx;
            // The task iterates its own list, so the caller adding or removing items after execute
            // does not change which packages are copied.
            mListPackage = new ArrayList<>();
            mListPackage.addAll(listPackage);
            // The target directory is read once here, so a settings change during the run does not
            // affect it.
            currentDirectory = getCurrentDirectory(mContext);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle("Extracting");
            mProgressDialog.setMessage("Extracting apks, Please Wait!");
            mProgressDialog.setIndeterminate(false);
            // The maximum of 100 matches the percentages published from doInBackground.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Starts at 1 so the published value counts the current package; with 3 packages the
            // bar goes to 1*100/3 = 33, then 66, then 100 through integer division.
            int extractedCount = 1;
            for (PackageInfo packageInfo : mListPackage)
            {
                String apkPath = packageInfo.applicationInfo.sourceDir;
                PackageManager packageManager = mContext.getPackageManager();
                String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                String packageName = packageInfo.packageName;
                String version = packageInfo.versionName;

                try
                {
                    File sd = Environment.getExternalStorageDirectory();

                    // Writability is checked on the external storage root, not on
                    // currentDirectory; when it fails, the package is skipped but still counted
                    // for progress.
                    if (sd.canWrite())
                    {
                        String desPath = currentDirectory + "/" + appName + "_" + packageName + "_" + version + APK_SUFFIX;

                        File srcFile = new File(apkPath);
                        File desFile = new File(desPath);

                        // An existing file is left in place here and overwritten by the copy
                        // below, because FileOutputStream truncates it.
                        if (!desFile.exists())
                        {
                            try
                            {
                                File f = new File(currentDirectory);
                                if (!f.exists())
                                    f.mkdirs();

                                desFile.createNewFile();
                            } catch (IOException e) {
                                Crashlytics.logException(e);
                            }
                        }
                        if (srcFile.exists())
                        {
                            // Both channels are closed even when opening or the copy fails.
                            try (FileChannel src = new FileInputStream(srcFile).getChannel();
                                 FileChannel dst = new FileOutputStream(desFile).getChannel())
                            {
                                dst.transferFrom(src, 0, src.size());
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure for one package is logged, and the loop goes on to the next.
                    Crashlytics.logException(e);
                }

                try
                {
                    Thread.sleep(100);
                    // Published whether or not the copy succeeded; an empty list never enters the
                    // loop, so there is no division by zero.
                    publishProgress(extractedCount++ * 100 / mListPackage.size());
                }
                catch (InterruptedException e)
                {
                    Crashlytics.logException(e);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // This pause runs on the main thread and keeps the finished bar visible before it
                // is dismissed.
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                Crashlytics.logException(e);
            }
            mProgressDialog.dismiss();
        }
    }

    /**
     * Returns at once; the caller gets no result and no report of failed packages.
     */
    public static void copyListFilesToSdCard(List<PackageInfo> listPackage, Context ctx)
    {
        new CopyListFiles(listPackage, ctx).execute();
    }

    /**
     * Single-file extractor: the result is kept in mCopied and shown in a toast from
     * onPostExecute, which also starts sharing when requested.
     */
    private static class CopyFiles extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog dialog;
        String mPath;
        String mDesName;
        String mPackageName;
        String mVersion;
        Context mContext;
        Boolean mIsShare;
        String currentDirectory;
        // Set only once the copy has been written in full.
        boolean mCopied;

        public CopyFiles(ProgressDialog dialog, String path, String desName, String packageName, String version, Context ctx, Boolean isShare)
        {
            this.dialog = dialog;
            mContext = ctx;
            mPath = path;
            mDesName = desName;
            mPackageName = packageName;
            mVersion = version;
            mIsShare = isShare;
            currentDirectory = getCurrentDirectory(ctx);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog.setMessage("Extracting...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                File sd = Environment.getExternalStorageDirectory();

                // When external storage is not writable, nothing is copied and mCopied stays
                // false, so the failure toast appears.
                if (sd.canWrite())
                {
                    String desPath = currentDirectory + "/" + mDesName + "_" + mPackageName + "_" + mVersion + APK_SUFFIX;

                    File srcFile = new File(mPath);
                    File desFile = new File(desPath);

                    if (!desFile.exists())
                    {
                        try
                        {
                            File f = new File(currentDirectory);
                            if (!f.exists())
                                f.mkdirs();

                            desFile.createNewFile();
                        }
                        catch (IOException e)
                        {
                            Crashlytics.logException(e);
                        }

                    }
                    if (srcFile.exists())
                    {
                        try (FileChannel src = new FileInputStream(srcFile).getChannel();
                             FileChannel dst = new FileOutputStream(desFile).getChannel())
                        {
                            dst.transferFrom(src, 0, src.size());
                        }
                        // Reached only when opening both channels and the transfer raised no
                        // exception.
                        mCopied = true;
                    }
                }

            }
            catch (Exception e)
            {
                Crashlytics.logException(e);
            }

            try
            {
                // Keeps the spinner up for at least half a second, even after a fast copy or a
                // skipped one.
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                Crashlytics.logException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the main thread after the copy step. A copy that was not written is reported
            // as failed and not shared.
            dialog.cancel();

            // Rebuilt from the same parts as desPath in doInBackground; the two expressions must
            // stay identical or the toast names a different file.
            String apkPath = currentDirectory + "/" + mDesName + "_" + mPackageName + "_" + mVersion + APK_SUFFIX;
            // The chosen resource string is formatted with the path as its single argument.
            String message = String.format(mContext.getResources().getString(mCopied ? R.string.extract_success : R.string.extract_failed) , apkPath);
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

            // mIsShare is unboxed here, so a null passed to copyFileToSdCard throws at this point.
            if (mIsShare && mCopied)
                startShareIntent(mDesName, mPackageName, mVersion, mContext);
        }
    }

    public static void startShareIntent(String appName, String packageName, String version, Context ctx)
    {
        Intent shareIntent = new Intent();
        String fileName = appName + "_" + packageName + "_" + version;

        shareIntent.setAction(Intent.ACTION_SEND);
        // The directory is read again from preferences at share time, so the URI points where the
        // copy was written only if the setting has not changed since.
        Uri uri = Uri.parse("file://" + getCurrentDirectory(ctx) + "/" + fileName + APK_SUFFIX);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The chooser lists apps that accept a single stream of this MIME type.
        shareIntent.setType("application/zip");
        ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share_file_via)));
    }

    public static boolean isSystemPackage(PackageInfo pkgInfo)
    {
        // The package-name tests match the substrings anywhere in the name, not only as a prefix.
        if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || pkgInfo.applicationInfo.packageName.contains("com.android.")
                || pkgInfo.applicationInfo.packageName.contains("com.google.android."))
            return true;

        // Names in this resource array must match exactly; the array is loaded through the
        // application context on every call.
        List<String> listIgnoreApps = Arrays.asList(EvtaLorApplication.getApplicationCtx().getResources().getStringArray(R.array.list_ignore_apps));

        for (String pkgName : listIgnoreApps)
        {
            if(pkgInfo.applicationInfo.packageName.equals(pkgName))
                return true;
        }
        return false;
    }

    public static List<PackageInfo> getListWithoutSystemApp(List<PackageInfo> listApp, Context ctx)
    {
        // Matches are collected first and removed afterwards, so the list is not modified while it
        // is being iterated.
        List<PackageInfo> listRemove = new ArrayList<>();
        for (final PackageInfo p : listApp)
        {
            // isHideSystemApp reads preferences again for each package; when it returns false,
            // nothing is removed.
            if (isSystemPackage(p) && isHideSystemApp(ctx))
                listRemove.add(p);
        }

        // The caller's list is changed in place, and the same instance is returned; removeAll also
        // drops duplicate entries equal to a removed package.
        listApp.removeAll(listRemove);
        return listApp;
    }
}
