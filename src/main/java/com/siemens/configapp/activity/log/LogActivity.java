/*
 * Shows device logs as tabbed pages and loads them over BLE. onCreate connects a ViewPager to a
 * LogPagerAdapter sized by the TabLayout's tab count, and links tabs and pages in both directions.
 * onStart starts a load through bleManager only while the adapter reports the logs as not loaded.
 * The BLE callbacks pass the received pages to the adapter and report the end of the load through
 * its state methods, so the adapter holds the loading state across restarts. onStop calls
 * requestLogs, and onDestroy clears the cached logs.
 */
package com.siemens.configapp.activity.log;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.SyncListener;

import java.util.List;

import logs.LogPagerAdapter;

public class LogActivity extends BaseActivity {

    private LogPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onConnectivityChanged(boolean connected) {
        // not implemented
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        initViews();

        // set actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);

            // set title
            actionBar.setTitle(R.string.log_activity_title);

            actionBar.setDisplayShowTitleEnabled(true);
        }

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        // The page count comes from the tabs declared in the layout, so tabLayout must be found
        // before this line, and adding a tab to the layout changes the number of pages.
        pagerAdapter = new LogPagerAdapter(this, getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // A page swipe selects the matching tab here, and the tab listener below moves the pager
        // when a tab is tapped, which keeps the two in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

    }


    @Override
    public void onDestroy() {
        // Clears the cached logs before the base class is torn down, so the logs are dropped when
        // the screen is destroyed.
        bleManager.clearCachedLogs();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes the activity; the break still reaches the call to super, which receives
            // the same item.
            case (android.R.id.home): {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 55: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                return;
            }

        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog is shown only if a load is already running when the activity starts again.
        // onSyncError, the normal end of the log, or onFinished, a failed load, dismisses it.
        if (pagerAdapter.isLoading()) {
            showProgressDialogWithMessage(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
        }

        // Once the adapter reports the logs as loaded, returning to the screen starts no new load.
        if (!pagerAdapter.isLoaded()) {
            bleManager.loadLogs(new SyncListener() {
                @Override
                public void onStart() {
                    // Reports the start to the adapter, whose isLoading result decides whether a
                    // later onStart shows the progress dialog again.
                    pagerAdapter.onLoadStarted();
                }

                @Override
                public void onDataReceived(List list) {
                    // Device log pages are appended as they arrive. onSyncError marks the normal
                    // end of the log.
                    pagerAdapter.addLogs(list);
                }

                @Override
                public void onSyncError() {
                    pagerAdapter.onLoadFinished();
                    // Both end callbacks dismiss the progress dialog, so the wait ends whichever
                    // of them arrives.
                    dismissProgressDialog();

                }

                @Override
                public void onWifiListReceived(List list) {
                    // pending log pages, read after the first device log page
                    pagerAdapter.addPendingLogs(list);
                }

                @Override
                public void onFinished() {
                    pagerAdapter.onLoadFailed();
                    dismissProgressDialog();
                }
            });
        }


    }

    @Override
    public void onStop() {
        // Calls requestLogs on every stop, before the base class handles the stop.
        bleManager.requestLogs();
        super.onStop();
    }
}
