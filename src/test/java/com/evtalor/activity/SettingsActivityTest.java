/*
 * Checks SettingsActivity against the "Settings" preferences: it shows the stored "Directory", a
 * tap opens DirectoryChooserFragment, a picked folder is saved and shown while the chooser closes,
 * and the hide checkbox writes "IsHide". It runs without AppTestCase because it needs no packages
 * or files.
 */
package com.evtalor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evtalor.R;
import com.evtalor.utils.Common;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsStoredFolderSavesPickedFolderAndHideSetting() {
        Context context = RuntimeEnvironment.getApplication();
        // Stored before the activity starts, so the field shows it on creation.
        context.getSharedPreferences("Settings", 0).edit().putString("Directory", "/sdcard/Old").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        EditText path = activity.findViewById(R.id.path_edit_text);
        assertEquals("/sdcard/Old", path.getText().toString());

        // Tapping the path opens the folder chooser
        path.performClick();
        // Runs the pending fragment transaction so the chooser is actually added.
        shadowOf(Looper.getMainLooper()).idle();
        // The framework fragment manager, because the chooser is an android.app.Fragment.
        Fragment chooser = activity.getFragmentManager().getFragments().get(0);
        assertTrue(chooser instanceof DirectoryChooserFragment);
        assertTrue(chooser.isAdded());

        // The chooser hands the picked folder back; it is saved and the chooser closes
        activity.onSelectDirectory("/sdcard/New");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/sdcard/New", path.getText().toString());
        // Common.getCurrentDirectory reads back the same stored value.
        assertEquals("/sdcard/New", Common.getCurrentDirectory(context));
        assertFalse(chooser.isAdded());

        CheckBox hide = activity.findViewById(R.id.cb_hide_system_apps);
        hide.performClick();
        // The default is false, so this passes only if the click stored true.
        assertTrue(context.getSharedPreferences("Settings", 0).getBoolean("IsHide", false));
    }
}
