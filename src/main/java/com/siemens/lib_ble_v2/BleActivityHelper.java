/*
 * Base for helpers that prepare Bluetooth for a host activity. Once activity is set, initBluetooth
 * fetches the system manager and adapter, then asks for whichever runtime permissions are still
 * missing. The permission set depends on the SDK level and splits at API 31.
 */
package com.siemens.lib_ble_v2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public abstract class BleActivityHelper {

    /**
     * Simple name of the runtime subclass, not of this base class.
     */
    protected final String tag = getClass().getSimpleName();

    protected static final int RC_ENABLE_BT = 1;
    protected Activity activity;
    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothManager bluetoothManager;

    private boolean hasBlePermissions() {
        // Below API 31, the classic Bluetooth permissions plus fine location are checked; from 31
        // on, the scan and connect permissions are checked.
        if (Build.VERSION.SDK_INT < 31) {
            boolean permission1 = hasPermission(Manifest.permission.BLUETOOTH, this.activity);
            boolean permission2 = hasPermission(Manifest.permission.BLUETOOTH_ADMIN, this.activity);
            boolean permission3 = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, this.activity);
            return permission1 && permission2 && permission3;
        } else {
            boolean permission1 = hasPermission(Manifest.permission.BLUETOOTH_SCAN, this.activity);
            boolean permission2 = hasPermission(Manifest.permission.BLUETOOTH_CONNECT, this.activity);
            return permission1 && permission2;
        }
    }

    private boolean hasPermission(String permission, Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void initBluetooth() {
        // Without an activity there is no context for the system service or the permission
        // request, so nothing is initialised and the fields stay null.
        if (this.activity == null) {
            return;
        }
        this.bluetoothManager = (BluetoothManager) this.activity.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        // The request is asynchronous and uses request code 0; the user's answer arrives later in
        // the activity's permission callback, after this method has returned.
        if (!hasBlePermissions()) {
            if (Build.VERSION.SDK_INT < 31) {
                ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH", "android.permission.ACCESS_FINE_LOCATION"}, 0);
            } else {
                ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, 0);
            }
        }
        new StringBuilder().append("has all permissions: ").append(hasBlePermissions());
    }
}
