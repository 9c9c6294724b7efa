/*
 * Lists Bluetooth LE devices found by BleScanner and lets the user either connect to one for login
 * or make one blink and report its firmware version. Scanner events arrive through onNotify,
 * onWrite and onRead and update deviceAdapter on the UI thread, while row taps arrive through
 * onDeviceAction. The connectingDevices list works as a single-slot lock: connectDevice and
 * startBlinkConnection take it, stop scanning and disable pull-to-refresh, and their
 * ConnectionListener releases it and restarts scanning when pairing is cancelled or the link
 * drops. A finished pairing leads either to goToLogin, which hands the device to MyApplication and
 * starts LoginActivity, or to FirmwareVersionTask. Scanning is stopped in onPause, onStop and
 * onDestroy and started again in onStart (after permission checks) and onResume.
 */
package com.siemens.configapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.InfoDialog;
import app.dialog.ModalDialog;
import app.galrino.SessionManager;
import app.util2.RootDetector;
import com.siemens.configapp.activity.login.LoginActivity;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.BleScanner;
import com.siemens.lib_ble_v2.ConnectionListener;
import com.siemens.lib_ble_v2.DeviceEventListener;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;
import device.overview.DeviceActionListener;
import device.overview.DeviceInfoAdapter;
import device.overview.DeviceListAdapter;

import java.util.ArrayList;

/**
 * main screen, being shown after app initialization.
 */
public class MainActivity extends BaseActivity implements DeviceActionListener, DeviceEventListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code used when goToLogin starts LoginActivity for a result.
     */
    private static final int RC_CONNECTED_DEVICE_ACTIVITY = 11974;
    /**
     * Request code for the Bluetooth permission request made in onStart, matched again in
     * onRequestPermissionsResult.
     */
    private static final int RC_PERMISSION_REQUEST = 500;

    private ImageView helpButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView pairedRecyclerView;
    private RecyclerView deviceRecyclerView;
    private DeviceListAdapter deviceAdapter;
    private DeviceInfoAdapter pairedAdapter;
    /**
     * Holds the address of the device being connected, and non-empty means a connection is in
     * progress. Every add is preceded by an isEmpty check, so it never holds more than one entry.
     * onStart and goToLogin clear it, and the DISCONNECTED/PAIRING_CANCELLED branches remove the
     * entry by its address string.
     */
    private java.util.ArrayList connectingDevices = new java.util.ArrayList();

    /**
     * Connects to a device only to blink it and read its firmware version, while the row shows a
     * blink animation, and the user stays on this screen. Returns at once when another connection
     * holds the slot.
     */
    private void startBlinkConnection(final BleDevice device, final RecyclerView.ViewHolder viewHolder){
        // do not start, if there is already a connection ongoing
        if(! connectingDevices.isEmpty()){
            return;
        }
        // The slot is taken before any asynchronous step, so taps that arrive during the
        // connection are rejected by the isEmpty checks.
        connectingDevices.add(device.getAddress2());
        try {
            BleScanner.getInstance(this).stopScanning();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Pull-to-refresh stays disabled until a listener branch re-enables it, because a refresh
        // would clear the list and restart scanning in the middle of the connection.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
        // The animation only runs on DeviceListAdapter rows; a null or other kind of holder skips
        // it.
        if(viewHolder != null && viewHolder instanceof DeviceListAdapter.DeviceViewHolder) {
            ((DeviceListAdapter.DeviceViewHolder)viewHolder).toggleMotorBlink();
        }
        try {
            BleScanner.getInstance(MainActivity.this).stopScanning();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the device client is already ready, bleManager is disconnected before the new connect
        // call starts.
        if(device.isClientReady()){
            this.bleManager.disconnect();
        }
        showProgressDialogWithMessage(String.format(getString(R.string.dev_overview_fragment_connect_dlg_message),
                device.getAddress2()));
        Log.d(TAG, "connecting to: " + device.getName());

        // Each ending path of this listener undoes the setup in the same way. It dismisses the
        // progress dialog, stops the row animation, redraws the list, re-enables pull-to-refresh,
        // frees the slot and restarts scanning.
        final ConnectionListener listener = new ConnectionListener() {
            @Override
            public void onLoginFinished() {
                // no-op
            }

            @Override
            public void onDisconnected() {
                // The listener removes itself first, so later events from this device no longer
                // reach it.
                device.removeListener(this);
                dismissProgressDialog();
                // Posted to the UI thread so the Toast is shown whichever thread delivers the
                // callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Connection failed!", Toast.LENGTH_SHORT).show();
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Device @ Stop animation of ... " + viewHolder);
                        if(viewHolder != null && viewHolder instanceof DeviceListAdapter.DeviceViewHolder) {
                            ((DeviceListAdapter.DeviceViewHolder)viewHolder).stopMotorBlinkIfRunning();
                        }
                        deviceAdapter.notifyDataSetChanged();

                        swipeRefreshLayout.setEnabled(true);
                    }
                });
                // Freeing the slot before restarting the scan lets the user pick a device again as
                // soon as new results arrive.
                connectingDevices.remove(device.getAddress2());
                try {
                    BleScanner.getInstance(MainActivity.this).startScan(MainActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStateChanged(ConnectionState state, ConnectionState oldState) {
                Log.d(TAG, "Device state changed: from " + oldState + " to " + state);
                switch (state) {
                    // A plain disconnect and a cancelled pairing take the same cleanup path. The
                    // return ends handling so no other case runs.
                    case DISCONNECTED:
                    case PAIRING_CANCELLED:
                        dismissProgressDialog();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Device @ Stop animation of ... " + viewHolder);
                                if(viewHolder != null && viewHolder instanceof DeviceListAdapter.DeviceViewHolder) {
                                    ((DeviceListAdapter.DeviceViewHolder)viewHolder).stopMotorBlinkIfRunning();
                                }
                                deviceAdapter.notifyDataSetChanged();

                                swipeRefreshLayout.setEnabled(true);
                            }
                        });
                        connectingDevices.remove(device.getAddress2());
                        device.removeListener(this);
                        try {
                            BleScanner.getInstance(MainActivity.this).startScan(MainActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    // After pairing, FirmwareVersionTask blinks the LED and reads the firmware
                    // version. The slot is not freed here: it stays taken until a DISCONNECTED or
                    // PAIRING_CANCELLED state or onDisconnected arrives.
                    case PAIRING_FINISHED:
                        dismissProgressDialog();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new FirmwareVersionTask().execute(device);
                            }
                        });
                        return;
                }
            }
        };
        // The listener is added before connect so state changes raised during the connection
        // attempt are delivered.
        device.addListener(listener);
        device.connect(this);
    }

    /**
     * Connects to a device for login. On PAIRING_FINISHED the user is taken to LoginActivity; on a
     * disconnect or cancelled pairing the screen returns to scanning after one second. Exceptions
     * from stopScanning propagate to onDeviceAction, and because that call runs before the slot is
     * taken, such a failure leaves the slot free.
     */
    private void connectDevice(BleDevice device) throws Exception {
        if(! connectingDevices.isEmpty()){
            return; // do not add a second connection process
        }
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
        BleScanner.getInstance(this).stopScanning();

        // Show progress dialog here to overlay everything on screen ...
        connectingDevices.add(device.getAddress2());
        if(device.isClientReady()){
            this.bleManager.disconnect();
        }
        showProgressDialogWithMessage(String.format(getString(R.string.dev_overview_fragment_connect_dlg_message), device.getAddress2()));
        Log.d(TAG, "connecting to: " + device.getName());

        final ConnectionListener listener = new ConnectionListener() {
            @Override
            public void onLoginFinished() {
                // no-op
            }

            @Override
            public void onDisconnected() {
                dismissProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Connection failed!", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onStateChanged(ConnectionState state, ConnectionState oldState) {
                Log.d(TAG, "Device state changed: from " + oldState + " to " + state);
                switch (state) {
                    case DISCONNECTED:
                    case PAIRING_CANCELLED:
                        // Cleanup runs in this order: stop listening, close the dialog, free the
                        // slot and drop the link, then wait 1000 ms before re-enabling refresh and
                        // restarting the scan, so scanning resumes only a second after the
                        // disconnect call.
                        device.removeListener(this);
                        dismissProgressDialog();
                        connectingDevices.remove(device.getAddress2());
                        device.disconnect();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setEnabled(true);
                                try {
                                    BleScanner.getInstance(MainActivity.this).startScan(MainActivity.this);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }, 1000);

                        break;
                    // The slot stays taken here; goToLogin clears it once LoginActivity has been
                    // started.
                    case PAIRING_FINISHED:
                        device.removeListener(this);
                        dismissProgressDialog();

                        // start login
                        goToLogin(device);
                        return;
                }
            }
        };
        // A failure in startDiscovery2 is only logged, and the connection attempt still goes
        // ahead.
        try {
            BleScanner.getInstance(this).startDiscovery2();
        } catch (Exception e) {
            e.printStackTrace();
        }
        device.addListener(listener);
        device.connect(this);
    }

    /**
     * Runs through handler. It stops scanning, copies the device version's isReady flag into
     * AppConfig.ready, and stores the device in MyApplication so LoginActivity can fetch it with
     * getConnectedDevice. It then starts LoginActivity for a result. An exception anywhere in the
     * block, for example from a null version, is logged and skips the remaining steps, so the
     * activity is not started and the slot is not cleared.
     */
    private void goToLogin(final BleDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    BleScanner.getInstance(MainActivity.this).stopScanning();

                    AppConfig.ready = device.getVersion().isReady();

                    // show login screen
                    MyApplication.getInstance().setConnectedDevice(device);
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivityForResult(intent, RC_CONNECTED_DEVICE_ACTIVITY);
                    connectingDevices.clear();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens HelpActivity on the DEVICE_OVERVIEW page; the "PAGE" key must match the one
     * HelpActivity reads.
     */
    private void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("PAGE", HelpActivity.HelpPage.DEVICE_OVERVIEW);
        startActivity(intent);
    }

    /**
     * Shown when a device's version reports a compatibility code above zero. The OK button's
     * listener does nothing itself.
     */
    private void showNotSupportedDialog() {
        ModalDialog.ModalDialogBuilder builder = new ModalDialog.ModalDialogBuilder(this);
        builder.setTitle(R.string.not_supported_title)
                .setMessage(R.string.not_supported_message)
                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        builder.build().show();
    }

    @Override
    protected void onConnectivityChanged(boolean connected) {
        // on network changed listener ...
    }

    /**
     * Adds the device to the list on the UI thread, where adapter changes are made.
     */
    @Override
    public void onPaired(final BleDevice device) {
        // on device paired
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.addDevice(device);
            }
        });
    }

    /**
     * The paired-info list is shown only when the changed adapter is a DeviceListAdapter and
     * deviceAdapter holds at least one device; otherwise it is hidden.
     */
    @Override
    public void onListChanged(RecyclerView.Adapter adapter) {
        pairedRecyclerView.setVisibility(adapter instanceof DeviceListAdapter
                && deviceAdapter.getDeviceCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles the row actions "CONNECT" and "BLINK"; any other action string is ignored, and both
     * actions are dropped while the slot is taken. A device whose version has a compatibility code
     * above zero gets the not-supported dialog, while a null version or a code of 0 or less goes
     * ahead. For example, code 0 leads to connectDevice and code 1 leads to the dialog.
     */
    @Override
    public void onDeviceAction(String action, String address, Object details, RecyclerView.ViewHolder viewHolder) {
        Log.d(TAG, "action clicked: " + action + " @" + address);
        if(action.equals("CONNECT")){
            // connect
            if(! connectingDevices.isEmpty()){
                // do not start, if there is already a connection ongoing
                return;
            }
            // Exceptions from connectDevice, including a failed stopScanning, are caught and
            // logged here.
            try {
                if(details != null && ((BleDevice)details).getVersion() !=null && ((BleDevice)details).getVersion().getCompatibilityCode() > 0)
                    showNotSupportedDialog();
                else
                    connectDevice((BleDevice) details);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(action.equals("BLINK")){
            // blink
            // do not start, if there is already a connection ongoing
            if(! connectingDevices.isEmpty()) return;
            if(details != null) {
                BleDevice dev = (BleDevice) details;
                if (dev.getVersion() != null && dev.getVersion().getCompatibilityCode() > 0)
                    showNotSupportedDialog();
                else startBlinkConnection((BleDevice) details, viewHolder);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Log.d(TAG, "onNavigationItemSelected(" + item.toString() + ")");
        return super.onNavigationItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        noTimer = true;
        initViews();
        AppConfig.init(this);
        setTitle(R.string.overview_title);
        // refresh header
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // A pull refresh is ignored while a connection holds the slot. Otherwise it stops
        // scanning, and 2000 ms later it clears the list, starts a fresh scan and hides the
        // spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(! connectingDevices.isEmpty()){
                    // do not start, if there is already a connection ongoing
                    return;
                }
                if(! connectingDevices.isEmpty()){
                    // do not start, if there is already a connection ongoing
                    return;
                }
                // show active thingy
                swipeRefreshLayout.setRefreshing(true);
                try {
                    BleScanner.getInstance(MainActivity.this).stopScanning();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The list is cleared only after the delay, so it keeps its old entries while the
                // spinner shows during the gap.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        deviceAdapter.clear();
                        try {
                            BleScanner.getInstance(MainActivity.this).startScan(MainActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(true);
                    }
                }, 2000);

            }
        });

        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);



        // init recycler view
        deviceRecyclerView = (RecyclerView) findViewById(R.id.recView);
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        deviceRecyclerView.setLayoutManager(mLayoutManager);
        deviceRecyclerView.setItemAnimator(null);

        // specify an adapter
        deviceAdapter = new DeviceListAdapter(this);
        deviceRecyclerView.setAdapter(deviceAdapter);



        // paired devices:
        pairedRecyclerView = (RecyclerView) findViewById(R.id.recView1);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        pairedRecyclerView.setLayoutManager(mLayoutManager);
        pairedRecyclerView.setItemAnimator(null);

        // specify an adapter
        pairedAdapter = new DeviceInfoAdapter(this);
        pairedRecyclerView.setAdapter(pairedAdapter);

        pairedAdapter.showBlinkInfo();
        pairedRecyclerView.setVisibility(View.GONE);

        // add swipe function for the paired devices
        ItemTouchHelper pairedItemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                    // Returning false refuses drag moves; only swipes are handled.
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    // A swipe either way dismisses that info row, and the list is hidden once it
                    // has no items left.
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        Log.d(TAG, "swiped: " + direction);
                        pairedAdapter.dismissInfoItem(viewHolder);
                        if(pairedAdapter.getItemCount() == 0){
                            pairedRecyclerView.setVisibility(View.GONE);
                        }
                    }
                }
        );
        pairedItemTouchHelper.attachToRecyclerView(pairedRecyclerView);

        // check, if default server name exists
        if (preferences.getString("PREF_KEY_DEFAULT_SERVER", "").equals("")) {
            // A missing or empty default server is filled from the last entry of
            // R.array.ms_server, trimmed, and stored under both PREF_KEY_DEFAULT_SERVER and
            // PREF_KEY_MSPH_URL. For an array ending in " b ", both keys become "b". A value that
            // is already set is left unchanged.
            String[] serverArray = getResources().getStringArray(R.array.ms_server);
            String str = serverArray[serverArray.length - 1].trim();
            preferences.edit().putString("PREF_KEY_DEFAULT_SERVER", str).apply();
            preferences.edit().putString("PREF_KEY_MSPH_URL", str).apply();
        }
        // When RootDetector reports the device as rooted, a warning dialog is shown, and pressing
        // OK finishes this activity.
        if(RootDetector.isDeviceRooted()){
            InfoDialog.InfoDialogBuilder dlg = new InfoDialog.InfoDialogBuilder(this);
            dlg.setMessage("this Device is rooted")
                    .setTitle("Information")
                    .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
            dlg.setIconType(InfoDialog.IconType.WARNING);
            dlg.build().show();
        }

        helpButton = findViewById(R.id.imHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });
    }

    /**
     * Returns true without adding items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop any scanning
        if (BleScanner.getInstance(this).isBluetoothEnabled()) {
            // Scanning is stopped only while Bluetooth is enabled.
            try {
                BleScanner.getInstance(MainActivity.this).stopScanning();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // if there is an ongoing session, close it and wait for the finished request
        if (SessionManager.isLoggedIn2()) {
            // An open session is logged out, and the calling thread then sleeps for 500 ms; an
            // interrupt only ends the wait early.
            Log.d(TAG, "Logout from " + AppConfig.selectedAssetId);
            SessionManager.logout();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Here the Up arrow finishes this activity instead of going back.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the refresh spinner and the scan when the screen leaves the foreground; onResume
     * starts scanning again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        swipeRefreshLayout.setRefreshing(false);
        try {
            BleScanner.getInstance(MainActivity.this).stopScanning();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scanning starts only if the first entry in grantResults is granted and the scanner is
        // not already scanning. An empty array from a cancelled request leads to the denial
        // branch: a non-closable dialog whose OK button finishes the activity.
        switch (requestCode) {
            case RC_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!BleScanner.getInstance(this).isScanning()) {
                        try {
                            BleScanner.getInstance(MainActivity.this).startScan(MainActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // permission denied, show info and close the app...
                    ModalDialog.ModalDialogBuilder builder = new ModalDialog.ModalDialogBuilder(this);
                    builder.setType(ModalDialog.ModalStyle.DEFAULT_INFO)
                            .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            })
                            .setTitle(R.string.permission_dialog_title)
                            .setMessage(R.string.permission_dialog_ble_denied)
                            .setClosable(false);
                    builder.build().show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            BleScanner.getInstance(this).startScan(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the screen each time it becomes visible: it frees the slot and empties and rebinds
     * the device list before scanning.
     */
    @Override
    public void onStart() {
        super.onStart();
        connectingDevices.clear();
        deviceAdapter.clear();
        deviceRecyclerView.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();

        // On API level 31 (S) and later, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are needed; earlier
        // versions need BLUETOOTH, BLUETOOTH_ADMIN and ACCESS_FINE_LOCATION. If any is missing,
        // the request is made and the method returns, so scanning then starts from
        // onRequestPermissionsResult instead of here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                        RC_PERMISSION_REQUEST);
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{
                                Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        RC_PERMISSION_REQUEST);
                return;
            }
        }
        if (!BleScanner.getInstance(this).isScanning()) {
            try {
                BleScanner.getInstance(MainActivity.this).startScan(MainActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            BleScanner.getInstance(MainActivity.this).stopScanning();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the device's row from the list on the UI thread.
     */
    @Override
    public void onRead(final BleDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.removeDevice(device);
            }
        });
    }

    /**
     * Marks the device as disconnected in the list, keeping its row, on the UI thread.
     */
    @Override
    public void onWrite(final BleDevice device) {
        Log.d(TAG, "device Lost: " + device.getName());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.markDeviceDisconnected(device);
            }
        });
    }

    /**
     * Inserts the device or updates its existing row on the UI thread.
     */
    @Override
    public void onNotify(final BleDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.upsertDevice(device);
            }
        });
    }

    /**
     * Runs the blink path after pairing. It blinks the LED, then on success reads the FW_VERSION
     * parameter, redraws the list on the UI thread and disconnects. An error at either step also
     * disconnects, in each case only when the device client is ready.
     */
    private class FirmwareVersionTask extends AsyncTask<BleDevice, Void, Void> {
        boolean firmwareRequested = false;
        boolean firmwareFailed = false;
        @Override
        protected Void doInBackground(BleDevice... devices) {
            // Only the first device passed to execute is used; the PAIRING_FINISHED branch passes
            // exactly one.
            final BleDevice device = devices[0];
            device.blinkLed(new ResultCallback() {
                @Override
                public void onSuccess() {
                    device.readData(new DeviceParameter[]{DeviceParameter.FW_VERSION}, false, new ResultCallback() {
                        @Override
                        public void onSuccess() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            });
                            if(device.isClientReady()) device.disconnect();
                        }

                        @Override
                        public void onError(BleError error) {
                            if(device.isClientReady()) device.disconnect();
                        }
                    });
                }

                @Override
                public void onError(BleError error) {
                    if(device.isClientReady()) device.disconnect();
                }
            });
            return null;
        }
    }
}
