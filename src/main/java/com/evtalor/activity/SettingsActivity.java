/*
 * Settings screen for the directory that APKs are saved to and for the hide-system-apps flag, both
 * kept in the Common.PREFS_SETTINGS preferences. On creation it reads the flag and current
 * directory, shows the directory in a text field, and prepares a directory chooser dialog that
 * opens when the field is tapped. Picking a directory or toggling the checkbox calls saveSettings.
 * That method writes both values at once, taking the directory from the text field, so the field
 * must hold the new path before it runs.
 */
package com.evtalor.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.evtalor.R;
import com.evtalor.utils.Common;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class SettingsActivity extends Activity implements DirectoryChooserFragment.OnFragmentInteractionListener, View.OnClickListener {

    private EditText txtPath;
    private DirectoryChooserFragment mDialog;
    private String currentDirectory;
    private CheckBox cbHideSystemApps;
    private boolean isHideSystemApps;

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Falls back to false when the key has never been written.
        isHideSystemApps = getSharedPreferences(Common.PREFS_SETTINGS, MODE_PRIVATE).getBoolean(Common.IS_HIDE_KEY, false);

        currentDirectory = Common.getCurrentDirectory(this);
        // The chooser opens at the current directory, offers a new folder named "EvtaLor" whose
        // name cannot be edited, and refuses read-only directories.
        mDialog = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder()
            .newDirectoryName("EvtaLor").initialDirectory(currentDirectory)
            .allowReadOnlyDirectory(false).allowNewDirectoryNameModification(false).build());
        txtPath = findViewById(R.id.path_edit_text);
        txtPath.setText(Common.getCurrentDirectory(this));
        txtPath.setOnClickListener(this);
        findViewById(R.id.remove_ad_button).setOnClickListener(this);

        cbHideSystemApps = findViewById(R.id.cb_hide_system_apps);
        cbHideSystemApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isHideSystemApps = isChecked;
                saveSettings();
            }
        });
        // The state is set after the listener is attached, so a stored true value fires
        // onCheckedChanged and saves both settings again with the path already shown in txtPath.
        cbHideSystemApps.setChecked(isHideSystemApps);
    }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        // saveSettings reads the directory from this field, so the text is set before saving.
        txtPath.setText(path);
        saveSettings();

        mDialog.dismiss();
    }

    @Override public void onCancelChooser() {

        mDialog.dismiss();
    }

    @Override public void onClick(View v) {

        switch (v.getId()) {

            // Only the path field opens the chooser; a click on the remove-ad button reaches the
            // default case and does nothing here.
            case R.id.path_edit_text:
                mDialog.show(getFragmentManager(), null);
                break;
            default:
        }
    }

    /**
     * Both keys are rewritten on every call; commit writes synchronously and its result is not
     * checked.
     */
    private void saveSettings() {

        SharedPreferences settings = getSharedPreferences(Common.PREFS_SETTINGS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Common.DIRECTORY_KEY, txtPath.getText().toString());
        editor.putBoolean(Common.IS_HIDE_KEY, isHideSystemApps);
        editor.commit();
    }
}
