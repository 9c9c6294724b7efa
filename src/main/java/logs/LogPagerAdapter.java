package logs;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the device log (tab 0) and the pending log (tab 1) of the log screen and hands them the
 * entries that arrive from the device. Entries that arrive before a tab's fragment is resumed are
 * kept here and handed over when it is.
 */
public class LogPagerAdapter extends FragmentPagerAdapter {

    private final Activity activity;
    private final int tabCount;

    private LogListFragment logListFragment;
    private PendingLogFragment pendingLogFragment;

    /**
     * Entries not yet handed to their fragment. Only touched on the UI thread.
     */
    private final List deviceLogs = new ArrayList();
    private final List pendingLogs = new ArrayList();
    private boolean finishPending = false;
    private boolean pendingDone = false;

    private volatile boolean loading = false;
    private volatile boolean loaded = false;

    public LogPagerAdapter(Activity activity, FragmentManager fm, int tabCount) {
        // every tab is resumed, so both fragments take entries while the other tab is shown
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.activity = activity;
        this.tabCount = tabCount;
        fm.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof LogListFragment) {
                    logListFragment = (LogListFragment) f;
                } else if (f instanceof PendingLogFragment) {
                    pendingLogFragment = (PendingLogFragment) f;
                }
                deliver();
            }
        }, false);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new LogListFragment();
        }
        return new PendingLogFragment();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // after a re-creation the fragment manager hands back the old fragment instead of getItem
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (fragment instanceof LogListFragment) {
            logListFragment = (LogListFragment) fragment;
        } else if (fragment instanceof PendingLogFragment) {
            pendingLogFragment = (PendingLogFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The device log paging goes on after the pending log has been read completely.
     */
    public void onLoadStarted() {
        loading = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pendingDone = true;
                deliver();
            }
        });
    }

    /**
     * One page of the device log.
     */
    public void addLogs(final List logs) {
        loading = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceLogs.addAll(logs);
                deliver();
            }
        });
    }

    /**
     * One page of the pending log.
     */
    public void addPendingLogs(final List logs) {
        loading = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pendingLogs.addAll(logs);
                deliver();
            }
        });
    }

    /**
     * The device log reached its end.
     */
    public void onLoadFinished() {
        loading = false;
        loaded = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishPending = true;
                pendingDone = true;
                deliver();
            }
        });
    }

    /**
     * The device answered something unreadable. The log stays not loaded, so the screen asks
     * again the next time it starts.
     */
    public void onLoadFailed() {
        loading = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pendingDone = true;
                deliver();
            }
        });
    }

    /**
     * Hands the kept entries and end marks to the fragments that are resumed. Runs on the UI
     * thread.
     */
    private void deliver() {
        if (logListFragment != null && logListFragment.isResumed()) {
            if (!deviceLogs.isEmpty()) {
                List logs = new ArrayList(deviceLogs);
                deviceLogs.clear();
                logListFragment.appendLogs(logs);
            }
            if (finishPending) {
                finishPending = false;
                logListFragment.finishLoading();
            }
        }
        if (pendingLogFragment != null && pendingLogFragment.isResumed()) {
            if (!pendingLogs.isEmpty()) {
                List logs = new ArrayList(pendingLogs);
                pendingLogs.clear();
                pendingLogFragment.appendLogs(logs);
            }
            if (pendingDone) {
                pendingLogFragment.hideProgressBar();
            }
        }
    }
}
