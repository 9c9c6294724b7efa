/*
 * Wraps Android's WifiManager as one shared instance that reads and switches the Wi-Fi hotspot and
 * reports Wi-Fi changes to listeners. When the class loads, reflection reads the hotspot state
 * constants and the broadcast action, and hard-coded defaults stay in place if that fails.
 * Building the instance looks up the hotspot methods by reflection and then registers a broadcast
 * receiver at once. That receiver turns Wi-Fi state and network connection broadcasts into
 * onAvailableChanged calls, and hotspot state broadcasts into onStateChanged calls, for every
 * registered listener. unregisterReceiver stops delivery and registerReceiver resumes it.
 */
package wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiApManager {
    private static final String TAG = "a";

    public static final String SSID_PREFIX = "SMARTBOX_";

    public static final String CONFIGURED_NETWORKS_CHANGED = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE";
    public static final String LINK_CONFIGURATION_CHANGED = "android.net.wifi.LINK_CONFIGURATION_CHANGED";

    /**
     * These defaults are used when the static block cannot read WifiManager's hidden fields;
     * listeners receive these values, so compare states against these fields rather than literals.
     */
    public static String wifiApStateChangedAction = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static int stateDisabling = 10;
    public static int stateDisabled = 11;
    public static int stateEnabling = 12;
    public static int stateEnabled = 13;
    public static int stateFailed = 14;

    /**
     * onStateChanged receives the raw hotspot state from the broadcast; onAvailableChanged
     * receives true when Wi-Fi is enabling, enabled or connected, and false when it is disabling,
     * disabled or disconnected.
     */
    public interface Listener {
        void onStateChanged(int state);

        void onAvailableChanged(boolean available);
    }

    static {
        try {
            // getInt and get receive the class as the object, which reflection ignores for static
            // fields. A failure part way through leaves the fields read so far updated and the
            // rest at their defaults.
            Class wifiManagerClz = Class.forName("android.net.wifi.WifiManager");
            stateDisabling = wifiManagerClz.getField("WIFI_AP_STATE_DISABLING").getInt(wifiManagerClz);
            stateDisabled = wifiManagerClz.getField("WIFI_AP_STATE_DISABLED").getInt(wifiManagerClz);
            stateEnabling = wifiManagerClz.getField("WIFI_AP_STATE_ENABLING").getInt(wifiManagerClz);
            stateEnabled = wifiManagerClz.getField("WIFI_AP_STATE_ENABLED").getInt(wifiManagerClz);
            stateFailed = wifiManagerClz.getField("WIFI_AP_STATE_FAILED").getInt(wifiManagerClz);
            wifiApStateChangedAction = wifiManagerClz.getField("WIFI_AP_STATE_CHANGED_ACTION").get(wifiManagerClz).toString();
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    private WifiManager wifiManager;
    private final Context context;
    /**
     * Guarded by synchronizing on the list itself; callbacks run while the lock is held and the
     * list is being iterated.
     */
    private List listeners;


    private BroadcastReceiver receiver;
    private IntentFilter intentFilter;

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static WifiApManager instance = null;


    /**
     * Each stays null when its lookup fails; a call through a null method then throws inside the
     * try block of getState or startHotspot and is caught there.
     */
    private Method setWifiApEnabledMethod;
    private Method isWifiApEnabledMethod;
    private Method getWifiApStateMethod;

 

    /**
     * The first caller's application context is kept for the instance's lifetime; later arguments
     * are ignored.
     */
    public static WifiApManager getInstance(Activity context) {
        if (instance == null) {
            instance = new WifiApManager(context);
        }
        return instance;
    }

    private WifiApManager(Context context) {
        // Only the application context is kept, so the Activity passed in is not retained.
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        listeners = new ArrayList();

        // The method lookups run before setupReceiver, which registers the receiver, so the
        // instance is listening as soon as it is constructed.
        loadWifiApMethods();
        setupReceiver();
    }

    public void registerReceiver() {
        context.registerReceiver(receiver, intentFilter);
    }

    public void unregisterReceiver() {
        try {
            // Android throws when the receiver is not registered; the empty catch lets this be
            // called repeatedly.
            if (receiver != null)
                context.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }


    private void notifyConnectionChanged(boolean connected) {
        if (listeners == null)
            return;

        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                ((Listener) iterator.next()).onAvailableChanged(connected);
            }
        }
    }

    private void notifyApStateChanged(int state) {
        if (listeners == null)
            return;

        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                ((Listener) iterator.next()).onStateChanged(state);
            }
        }
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The hotspot state (stateEnabled etc.), or stateFailed when it cannot be read.
     */
    public int getState() {
        try {
            // Any failure, including a missing method or a null result, yields stateFailed.
            return (Integer) getWifiApStateMethod.invoke(wifiManager);
        } catch (Exception e) {
            return stateFailed;
        }
    }

    /**
     * Switches the hotspot on with its stored configuration.
     */
    public void startHotspot() {
        try {
            // Failures are only printed, so callers learn the outcome through getState or the
            // hotspot state broadcast.
            setWifiApEnabledMethod.invoke(wifiManager, null, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The hotspot's stored configuration (SSID and key); an empty one when it cannot be read.
     */
    public WifiConfiguration getConfiguration() {
        try {
            // getWifiApConfiguration is looked up on every call instead of being cached with the
            // other methods.
            WifiConfiguration config = (WifiConfiguration) wifiManager.getClass().getMethod("getWifiApConfiguration").invoke(wifiManager);
            return config != null ? config : new WifiConfiguration();
        } catch (Exception e) {
            return new WifiConfiguration();
        }
    }

    private void setupReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(wifiApStateChangedAction);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // debug messages are built but never logged
                new StringBuilder().append("BroadcastReceiver: action= ").append(action);

                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {

                    // A missing extra gives WIFI_STATE_UNKNOWN, which is then ignored.
                    onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));

                } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    try {
                        List<ScanResult> mScanResults = wifiManager.getScanResults();

                        for (int i = 0; i < mScanResults.size(); i++) {
                            new StringBuilder().append("WIFI: ").append(mScanResults.get(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    new StringBuilder().append("supplicant state changed: ").append(state);
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Connection changes and Wi-Fi enable changes both reach listeners through the
                    // same onAvailableChanged callback.
                    notifyConnectionChanged(networkInfo.isConnected());
                } else if (wifiApStateChangedAction.equals(action)) {
                    // The hotspot broadcast's state is read under EXTRA_WIFI_STATE, and a missing
                    // extra reports stateFailed.
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, stateFailed);
                    notifyApStateChanged(state);
                }
            }
        };


        registerReceiver();
    }

    

    

    private void loadWifiApMethods() {
        // Each lookup is tried on its own, so one missing method does not stop the others from
        // being found.
        try {
            setWifiApEnabledMethod = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        try {
            isWifiApEnabledMethod = wifiManager.getClass().getMethod("isWifiApEnabled");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        try {
            getWifiApStateMethod = wifiManager.getClass().getMethod("getWifiApState");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // availability messages are built but never logged
        new StringBuilder().append("Method 'setWifiApEnabled' available: ").append(setWifiApEnabledMethod != null);
        new StringBuilder().append("Method 'isWifiApEnabled' available: ").append(isWifiApEnabledMethod != null);
        new StringBuilder().append("Method 'getWifiApState' available: ").append(getWifiApStateMethod != null);
    }

    /**
     * Maps Wi-Fi state to availability: disabling or disabled reports false, enabling or enabled
     * reports true, and any other value notifies no one.
     */
    protected void onWifiStateChanged(int state) {
        if (state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED)
            notifyConnectionChanged(false);
        else if (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_ENABLED)
            notifyConnectionChanged(true);
    }


}
