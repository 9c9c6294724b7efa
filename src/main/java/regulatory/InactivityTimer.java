/*
 * Keeps one process-wide two-minute inactivity countdown on a java.util.Timer. When it expires, it
 * marks the state timed out and calls each registered non-null listener on the timer's thread.
 * startTimeout replaces any running countdown, stopTimeout cancels it, and reset restarts it only
 * if it was enabled. addListener clears the timed-out flag.
 */
package regulatory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InactivityTimer {
    private static final String TAG = "c";
    private static final long USER_INACTIVITY_TIMEOUT = 120000L;  // two minutes
    /**
     * volatile lets the double-checked lazy creation in getInstance publish a fully built
     * instance.
     */
    private static volatile InactivityTimer instance;
    private static boolean enabled;
    private Timer timer;
    private boolean timedOut;
    private List listeners = Collections.synchronizedList(new ArrayList());

    private InactivityTimer() {
    }

    public static InactivityTimer getInstance() {
        if (instance == null)
            synchronized (InactivityTimer.class) {
                if (instance == null)
                    instance = new InactivityTimer();
            }
        return instance;
    }

    public void addListener(InactivityListener listener) {
        synchronized (listeners) {
            if(!listeners.contains(listener))
                listeners.add(listener);
        }
        timedOut = false;
    }

    public void removeListener(InactivityListener listener) {
        listeners.remove(listener);
    }

    public void reset() {
        new StringBuilder().append("reset, current enabled state: ").append(enabled);
        boolean resetEnabledState = enabled;
        stopTimeout();
        // stopTimeout always clears enabled, so the value saved above is put back to decide
        // whether to restart.
        enabled = resetEnabledState;
        new StringBuilder().append("enabled state after stop and restore: ").append(enabled);

        if(enabled)
            startTimeout();
    }

    public void startTimeout() {
        timedOut = false;
        stopTimeout();
        enabled = true;
        new StringBuilder().append("starting timeout, isEnabled is ").append(enabled);
        timer = new Timer("UserInactivity");
        // One-shot schedule: the task runs once after the delay and is not repeated.
        timer.schedule(new TimerTask() {
			@Override
			public void run() {
                onTimeout();
			}
        }, USER_INACTIVITY_TIMEOUT);
    }

    public void stopTimeout() {
        enabled = false;
        if(timer != null) {
            try {
                timer.cancel();
                timer.purge();
            }
            catch (Exception e) { }

            // timedOut is cleared only when a timer existed.
            timedOut = false;
            timer = null;
        }
    }

    public boolean hasTimedOut() {
        return timedOut;
    }

    public void onTimeout() {
        timedOut = true;
        // The timer fires once and is dropped without cancel, before the listeners run so a
        // countdown they restart is kept; enabled stays true until stopTimeout.
        timer = null;
        Object[] snapshot;
        synchronized (listeners) {
            snapshot = listeners.toArray();
        }
        // Listeners run from a copy in reverse order of registration, so one may add or remove
        // listeners during its own callback.
        for (int i = snapshot.length-1; i >= 0; i--) {
            if(snapshot[i] != null)
                ((InactivityListener)snapshot[i]).onInactivity();
        }
    }

    public interface InactivityListener {
        void onInactivity();
    }
}
