/*
 * Runs Bluetooth LE scans through a single shared instance bound to the current Activity, and
 * reports devices whose advertising data passes the protocol check to a DeviceEventListener.
 * startScan starts a low-latency scan, arms a timeout from the scan-duration preference (default
 * 60000 ms) and schedules a stale-device task every 1250 ms. When the timeout fires, onScanTimeout
 * stops the scanner and, while scanning is still true, calls startScanning 1000 ms later, keeping
 * the listener and device list. The scan callback and the stale task share foundDevices under that
 * list's own lock. stopScanning clears the flag, cancels timers and pending callbacks, stops the
 * scanner and drops the listener.
 */
package com.siemens.lib_ble_v2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.siemens.configapp.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util2.Prefs;

public class BleScanner extends BleActivityHelper {
    private static BleScanner instance;
    private Handler scanTimeoutHandler = new Handler();
    private BluetoothLeScanner scanner;
    private DeviceEventListener listener = null;
    /**
     * Shared between the scan callback and the Timer thread, so every access synchronizes on this
     * list itself.
     */
    private List foundDevices = new ArrayList();
    private Timer staleTimer;
    private StaleDeviceTask staleTask;
    private boolean autoRestart = true;
    private Handler restartHandler = new Handler();
    private boolean scanning = false;

    public BleScanner(Activity activity) {
        this.activity = activity;
    }

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            new StringBuilder().append("Scan Failed. Code: ").append(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // Results are dropped while no listener is set, which is the state after stopScanning.
            if (BleScanner.this.listener == null) return;

            AdvertisingData adv = new AdvertisingData(result.getScanRecord().getBytes());

            if (adv.isProtocolValid()) {

                new StringBuilder().append("dev found: ").append(adv.getDeviceName());
                BluetoothDevice device = result.getDevice();

                // The new entry carries the advertising data as its listener, the RSSI, the
                // current time and paired set to true, so the stale task measures age from this
                // sighting.
                BleDevice dev = new BleDevice();
                dev.setDevice(device);
                dev.setListener(adv);
                dev.pairWithValue(result.getRssi());
                dev.setTimestamp(System.currentTimeMillis());
                dev.setPaired(true);

                synchronized (foundDevices) {
                    // contains and indexOf rely on BleDevice.equals to match a repeat sighting of
                    // the same device.
                    if (foundDevices.contains(dev)) {
                        BleDevice foundDev = (BleDevice) foundDevices.get(foundDevices.indexOf(dev));
                        // Without the connect permission the method returns before adding the new
                        // entry, so the older entry and its older timestamp stay in the list.
                        if (!hasBluetoothPermission()) return;
                        // Sends onNotify only when the stored device has a name and one of these
                        // holds: the values differ, the names match, or getAddress2 matches.
                        if (foundDev.getDevice() != null && foundDev.getDevice().getName() != null && (foundDev.getValue() != dev.getValue() || foundDev.getDevice().getName().equals(dev.getDevice().getName()) || foundDev.getAddress2().equals(dev.getAddress2()))) {

                            BleScanner.this.listener.onNotify(dev);
                        }
                        // The old entry is removed and the fresh one added at the end, which
                        // renews the timestamp that the stale task reads.
                        foundDevices.remove(dev);
                    } else {
                        // A device not yet in the list is reported once through onPaired.
                        BleScanner.this.listener.onPaired(dev);
                    }
                    foundDevices.add(dev);
                }
            }

        }
    };

    private boolean hasBluetoothPermission() {
        // From API 31 (Android 12) the runtime permission is BLUETOOTH_CONNECT. Below that it is
        // BLUETOOTH. Exactly one of the two checks runs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Android 12ou superior
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            // Android 11 ou inferior
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean hasScanPermission() {
        // From API 31 scanning needs BLUETOOTH_SCAN. Below that it needs BLUETOOTH_ADMIN.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Android 12 ou superior
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            // Android 11 ou inferior
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static BleScanner getInstance(Activity activity) {
        // The first call creates the instance and runs initBluetooth. Later calls pass a different
        // Activity and only rebind it, so the adapter, device list and scan state carry over.
        if (instance == null) {
            instance = new BleScanner(activity);
            instance.initBluetooth();
        }

        if (!instance.activity.equals(activity)) {
            instance.activity = activity;
        }

        return instance;
    }

    /**
     * Used only for restarts, so the device list and listener survive each scan cycle (the set scan duration).
     */
    private void startScanning() throws Exception {
        if (activity == null) return;
        // The scanner is fetched again on each cycle rather than reused from the previous one.
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        ScanSettings.Builder sb = new ScanSettings.Builder();
        sb.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings settings = sb.build();
        if (!hasScanPermission()) {
            throw new Exception("missing rights for BLE Scan");
        }
        // A null filter list means every advertising device is delivered to scanCallback.
        scanner.startScan(null, settings, scanCallback);
        // new Handler() binds to the Looper of the calling thread, which here is the thread
        // running the restart runnable.
        scanTimeoutHandler = new Handler();
        scanTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    onScanTimeout();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, MyApplication.getInstance().getPreferences().getInt(Prefs.PREF_KEY_SCAN_DURATION, 60000));
        staleTask = new StaleDeviceTask();
        staleTimer = new Timer();
        // The first run comes after 1000 ms and then repeats every 1250 ms. A new Timer is created
        // each cycle because a cancelled Timer cannot schedule again.
        staleTimer.schedule(staleTask, 1000, 1250);
    }

    private void onScanTimeout() throws Exception {
        // The stale timer is cancelled on each timeout and re-created by startScanning, so device
        // ageing pauses during the 1000 ms gap.
        if (staleTimer != null && staleTask != null) {
            staleTimer.cancel();
            staleTask.cancel();
        }
        if (scanner != null) {
            // If the permission is missing this throws before the restart step, so no further
            // cycle is scheduled.
            if (!hasScanPermission()) {
                throw new Exception("missing rights for BLE Scan");
            }
            scanner.stopScan(scanCallback);
        }

        // stopScanning clears scanning, so a timeout that is already running after a stop only
        // stops the scanner.
        if (autoRestart && scanning) {
            restartHandler = new Handler();
            restartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        startScanning();
                    } catch (Exception ex) {
                        // A failed restart clears the flag, so isScanning reports false and a
                        // later startScan is not ignored.
                        scanning = false;
                        ex.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean isScanning() {
        return scanning;
    }

    public void startScan(DeviceEventListener listener) throws Exception {
        // Repeated calls during a scan are ignored and keep the first listener.
        if (scanning) return;

        scanning = true;
        if (activity == null) return;
        // Clearing the list makes every device in the new session report through onPaired again.
        foundDevices.clear();
        this.listener = listener;
        // When the adapter is missing or off, the user is asked to enable Bluetooth with request
        // code 1 and no scan starts in this call, although the stale timer below is still
        // scheduled.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 1);
        } else {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings.Builder sb = new ScanSettings.Builder();
            sb.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ScanSettings settings = sb.build();
            if (!hasScanPermission()) {
                throw new Exception("missing rights for BLE Scan");
            }
            scanner.startScan(null, settings, scanCallback);
            // bound to the main looper: callers restart the scan from BLE callbacks too
            scanTimeoutHandler = new Handler(activity.getMainLooper());
            scanTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        onScanTimeout();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, MyApplication.getInstance().getPreferences().getInt(Prefs.PREF_KEY_SCAN_DURATION, 60000));
        }
        // Scheduled on both branches, with a 1000 ms first delay and a 1250 ms period.
        staleTask = new StaleDeviceTask();
        staleTimer = new Timer();
        staleTimer.schedule(staleTask, 1000, 1250);
    }

    /**
     * Stops the LE scan, then on a background thread starts classic discovery if it is not already
     * running. It spins until the adapter reports discovering and then cancels it straight away.
     */
    public void startDiscovery2() throws Exception {
        stopScanning();
        if (!hasScanPermission()) {
            throw new Exception("missing rights for BLE Scan");
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (!hasScanPermission()) return;
                if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                    if (!BluetoothAdapter.getDefaultAdapter().startDiscovery()) return;
                }
                while (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                }
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }
        }).start();
    }

    public void stopScanning() throws Exception {
        // Cleared first so that a scan timeout already running only stops the scanner
        // and does not restart it.
        scanning = false;
        if (staleTimer != null && staleTask != null) {
            staleTimer.cancel();
            staleTask.cancel();
        }
        // Removes any pending restart or timeout runnable so neither fires after the stop.
        restartHandler.removeCallbacksAndMessages(null);
        scanTimeoutHandler.removeCallbacksAndMessages(null);

        // scanner is non-null only once a scan has been started.
        if (scanner != null) {
            if (!hasScanPermission()) {
                throw new Exception("missing rights for BLE Scan");
            }
            scanner.stopScan(scanCallback);
        }
        listener = null;
    }


    /**
     * Runs on the Timer thread and ages devices in two stages. Example: a device last seen at t=0
     * gets onWrite and becomes unpaired at about 10 s, then is removed with onRead at 40 s or
     * later.
     */
    class StaleDeviceTask extends TimerTask {

        @Override
        public void run() {
            synchronized (foundDevices) {
                List toRemove = new ArrayList();
                // The listener is read once, so a stopScanning that nulls it mid-pass does not
                // change this pass.
                DeviceEventListener current = listener;
                Iterator iterator = foundDevices.iterator();

                while (iterator.hasNext()) {
                    BleDevice dev = (BleDevice) iterator.next();
                    // The unpaired step happens only while a listener is present. Without one,
                    // devices stay paired and so are never removed by the 40 s rule.
                    if ((System.currentTimeMillis() - dev.getTimestamp()) >= 10000 && current != null && dev.isPaired()) {
                        dev.setPaired(false);
                        current.onWrite(dev);
                    }
                    if ((System.currentTimeMillis() - dev.getTimestamp()) >= 40000 && !dev.isPaired()) {
                        toRemove.add(dev);
                        if (current != null) current.onRead(dev);
                    }
                }
                // Removal waits until after the loop so the list is not changed while the iterator
                // walks it.
                foundDevices.removeAll(toRemove);
            }
        }
    }


}
