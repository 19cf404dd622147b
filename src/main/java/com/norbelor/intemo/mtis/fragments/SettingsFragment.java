package com.norbelor.intemo.mtis.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.norbelor.intemo.mtis.R;

/**
 * Shows the preferences that the services read: pref_update_interval (minutes, read by
 * DataUpdaterService) and pref_news_notifications (read by NewsGetterService).
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
