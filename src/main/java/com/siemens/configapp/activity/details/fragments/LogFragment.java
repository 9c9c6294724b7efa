/*
 * Device-log settings page with an empty layout of its own: getSubFragmentClasses names two
 * sub-pages, all entries first and pending entries second, and getTitle reads the page title from
 * string resources.
 */
package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;

import com.siemens.configapp.R;

import java.util.ArrayList;
import java.util.List;

public class LogFragment extends BaseSettingsFragment
{
    @Keep
    public static CharSequence getTitle(Context ctx)
    {
        return ctx.getString(R.string.detail_activity_log_title);
    }

    @Override
    public List<Class> getSubFragmentClasses()
    {
        List<Class> sublist = new ArrayList<>();
        sublist.add(LogSubAllFragment.class);
        sublist.add(LogSubPendingFragment.class);
        return sublist;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_empty, container, false);
        return rootView;
    }

}
