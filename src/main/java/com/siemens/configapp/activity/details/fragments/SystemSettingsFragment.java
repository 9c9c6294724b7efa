/*
 * Settings tab that shows no content of its own and instead lists the sub-settings pages to show
 * under it. getSubFragmentClasses returns the sub-fragment classes in a fixed order, with the
 * onboard data page included only while AppConfig.onboarded is true. onCreateView inflates an
 * empty layout.
 */
package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.R;

import java.util.ArrayList;
import java.util.List;

public class SystemSettingsFragment extends BaseSettingsFragment {

    @Keep
    static public CharSequence getTitle(Context context) {
        return context.getString(R.string.detail_activity_settings_title);
    }

    /**
     * A new list is built on every call, so AppConfig.onboarded is read afresh each time. When
     * onboarded, it has eight entries, with onboard data seventh and factory last; otherwise it
     * has seven.
     */
    @Override
    public List<Class> getSubFragmentClasses() {
        List<Class> subFragmentClasses = new ArrayList<>();
        subFragmentClasses.add(SystemSettingsSubSystemFragment.class);
        subFragmentClasses.add(SystemSettingsSubWifiFragment.class);
        subFragmentClasses.add(SystemSettingsSubSensorvaluesFragment.class);
        subFragmentClasses.add(SystemSettingsSubMotordataFragment.class);
        subFragmentClasses.add(SystemSettingsSubUserFragment.class);
        subFragmentClasses.add(SystemSettingsSubFirmwareFragment.class);
        if(AppConfig.onboarded)
            subFragmentClasses.add(SystemSettingsSubOnboardDataFragment.class);
        subFragmentClasses.add(SystemSettingsSubFactoryFragment.class);
        return subFragmentClasses;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the layout
        rootView = inflater.inflate(R.layout.fragment_empty, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
