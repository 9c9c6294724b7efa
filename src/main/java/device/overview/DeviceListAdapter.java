/*
 * Feeds a RecyclerView with one row per BLE device, keyed by lowercased address, or with a single
 * placeholder row while no device is held. Add, upsert, remove, clear and disconnect calls update
 * the ordered list and the key map together. Membership changes are reported to the hosting
 * activity through onListChanged, and the affected rows are refreshed. bindDevice picks one of
 * three row states from the device's paired and client-ready flags and fills icons from drawables
 * loaded when the first holder is created. It wires taps back to the listener as CONNECT and BLINK
 * actions. StatusBlinker alternates an icon on a timer and posts each swap through the adapter's
 * handler.
 */
package device.overview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.AdvertisingData;
import com.siemens.lib_ble_v2.BleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.BaseViewHolder> {
    private static final int VIEW_TYPE_DEVICE = 0;
    private static final int VIEW_TYPE_EMPTY = 1;
    private static final String TAG = "b";

    private Activity activity;

    /**
     * Display order of devices; a device's index equals its adapter position while the list is
     * non-empty. Raw types, so elements are cast to BleDevice on read.
     */
    private List devices;
    /**
     * Lowercased addresses checked during bind to toggle the row's status-icon blinker.
     */
    private List blinkingKeys;
    /**
     * Same devices keyed by lowercased address, used for duplicate and membership checks.
     */
    private HashMap devicesByKey;


    /**
     * Set only when the activity implements DeviceActionListener and null otherwise, so every
     * callback is null-guarded.
     */
    private DeviceActionListener listener;
    /**
     * A no-argument Handler binds to the constructing thread's looper. StatusBlinker posts icon
     * swaps through it so the views are changed on that thread rather than on the Timer thread.
     */
    private Handler handler = new Handler();


    /**
     * Shared by all rows; loaded once by the first DeviceViewHolder constructor.
     */
    Drawable statusOkIcon;
    Drawable statusErrIcon;
    Drawable statusOnboardingIcon;
    Drawable statusInactiveIcon;
    Drawable statusOffboardedIcon;

    Drawable wifiOkIcon, wifiErrIcon, wifiInactiveIcon;
    Drawable battery20Icon, battery40Icon, battery60Icon, battery80Icon, battery100Icon, batteryInactiveIcon;
    Drawable rssi1Icon, rssi2Icon, rssi3Icon, rssiInactiveIcon;
    Drawable motorDefaultIcon;
    Drawable motorInactiveIcon;


    public DeviceListAdapter(Activity activity) {
        this.activity = activity;
        devicesByKey = new HashMap();
        devices = new ArrayList();
        blinkingKeys = new ArrayList();

        if (activity instanceof DeviceActionListener) {
            listener = (DeviceActionListener) activity;
        }
    }

    /**
     * Called only on membership changes (add, remove, clear). Field updates from upsert or
     * disconnect refresh just the row.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onListChanged(this);
        }
    }

    public void addDevice(BleDevice device) {
        // The duplicate check uses the lowercased address, so "AA:BB" and "aa:bb" are the same
        // device. A repeat add does nothing and fires no callback.
        if (device == null || devicesByKey.containsKey(device.getAddress2().toLowerCase())) return;

        new StringBuilder().append("DevPos: add item @").append(device.getAddress2());
        devicesByKey.put(device.getAddress2().toLowerCase(), device);
        devices.add(device);
        notifyListener();
        notifyDataSetChanged();
    }

    /**
     * blinkingKeys is left untouched, so blink marks survive a clear.
     */
    public void clear() {
        devices.clear();
        devicesByKey.clear();
        notifyListener();
        notifyDataSetChanged();
    }

    /**
     * A device whose address is not in the map is ignored, with no callback or refresh.
     */
    public void removeDevice(BleDevice device) {
        if (devicesByKey.containsKey(device.getAddress2().toLowerCase())) {
            devicesByKey.remove(device.getAddress2().toLowerCase());
            devices.remove(device);
            notifyListener();
            notifyDataSetChanged();
        }
    }

    /**
     * Acts on the stored instance found by address, not on the argument. A linear scan finds its
     * position so only that row is refreshed.
     */
    public void markDeviceDisconnected(BleDevice device) {
        BleDevice dev = (BleDevice) devicesByKey.get(device.getAddress2().toLowerCase());
        if (dev == null) return;
        for(int i = 0; i < devices.size(); i++) {
            BleDevice el = (BleDevice)devices.get(i);
            if (el.getAddress2().equalsIgnoreCase(device.getAddress2())) {
                el.setPaired(false);
                notifyItemChanged(i);
                return;
            }
        }
    }


    /**
     * addDevice inserts the device if it is new and fires onListChanged. The scan then passes the
     * incoming getValue() to pairWithValue and getVersion() to setListener on the stored instance,
     * so a fresh scan object updates the row already shown.
     */
    public void upsertDevice(BleDevice device) {
        addDevice(device);
        for(int i = 0; i < devices.size(); i++) {
            BleDevice el = (BleDevice)devices.get(i);
            if (el.getAddress2().equalsIgnoreCase(device.getAddress2())) {
                el.pairWithValue(device.getValue());
                el.setListener(device.getVersion());
                notifyItemChanged(i);
                return;
            }
        }
    }

    public int getDeviceCount() {
        return devices.size();
    }

    /**
     * Placeholder positions fall through without binding, because devices is empty there.
     */
    public void bindDevice(BaseViewHolder pHolder, int position) {
        if (getItemViewType(position) ==  VIEW_TYPE_DEVICE) {
            DeviceViewHolder holder = (DeviceViewHolder)pHolder;
            holder.position = position;
            final BleDevice device = (BleDevice) devices.get(position);
            holder.setName(device.getName(), device.getAddress2().toLowerCase());
            // Blink is toggled on each bind for a marked address.
            if (blinkingKeys.contains(device.getAddress2().toLowerCase())) {
                holder.toggleStatusBlink();
            }

            // Three row states. Unpaired means lost. Paired but not client-ready means advertising
            // only. Otherwise the device is connected. A lost row passes 100 to setRssi:
            // Math.abs(100) is not below 100, so the inactive signal icon is shown.
            if (!device.isPaired()) {
                new StringBuilder().append("dev ").append(device.getName()).append(" out of reach");
                holder.setName(device.getName(), device.getAddress2().toLowerCase());
                holder.showLost();
                holder.setRssi(100);
            } else if (!device.isClientReady()) {
                // A positive battery status from the advertising data sends the row to markActive,
                // which greys it. Otherwise the row is made active and filled from the advertising
                // data, or from offline icons when there is none.
                if (device.getVersion() != null && device.getVersion().getBatteryStatus() > 0) {
                    holder.markActive(true);
                } else {
                    new StringBuilder().append("dev ").append(device.getName()).append(" active");
                    // Sets active to true and restores the default motor icon and arrow tint
                    // before the individual icons are filled.
                    holder.setInactive(false);
                    holder.setRssi(device.getValue());
                    if (device.getVersion() != null) {
                        AdvertisingData advData = device.getVersion();
                        holder.setWifiState(advData.isWifiAvailable());
                        holder.setBattery2(advData.getStatus2(), advData.getApiVersion());
                        // The advertised onboarding-pending flag becomes isOnboarding and the
                        // advertised paired flag becomes isHealthy.
                        holder.setStatusIcon(advData.isOnboardingPending(),
                                            advData.isPaired());
                    } else {
                        holder.showOfflineIcons();
                    }
                }
            } else {
                new StringBuilder().append("dev ").append(device.getName()).append(" connected");
                holder.setName(device.getName(), device.getAddress2().toLowerCase());
                // showConnected greys the row (active becomes false) and replaces the firmware
                // line with the connected text.
                holder.showConnected();
                holder.setRssi(device.getValue());
            }
            new StringBuilder().append("FW Version: ").append(device.getFirmwareVersion()).append(" for ").append(device.getAddress2());
            // Null is passed for inactive rows, and setFirmwareVersion also returns early while
            // inactive. So only active rows show a version, and lost or connected rows keep the
            // status text set above.
            holder.setFirmwareVersion(
                        (device.getFirmwareVersion() == null ||
                                device.getFirmwareVersion().isEmpty() || !holder.active) ?
                                                 null : device.getFirmwareVersion());
            // Listeners are reattached on every bind so they capture the device now bound to this
            // holder. The holder flags are read when the tap happens, not at bind time.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap connects when the row is active, or when it is flagged connected
                    // (including rows greyed by markActive).
                    if (listener != null && (holder.connected || holder.active)) {
                        listener.onDeviceAction("CONNECT",
                                device.getAddress2().toLowerCase(),
                                device,
                                holder);
                    }
                }
            });

            holder.engineIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // BLINK is sent only for active rows, so greyed, lost and connected rows
                    // ignore motor-icon taps.
                    if (listener != null && holder.active) {
                        listener.onDeviceAction("BLINK",
                                device.getAddress2().toLowerCase(),
                                device,
                                holder);
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        if (devices.isEmpty()) {
            return 1; // single placeholder row shown when the list is empty
        } else {
            return devices.size();
        }
    }


    @Override
    public int getItemViewType(int position) {
        // The type depends only on emptiness: once one device exists, every position is a device
        // row.
        if (devices.isEmpty()) {
            return VIEW_TYPE_EMPTY;
        } else {
            return VIEW_TYPE_DEVICE;
        }
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Any type other than VIEW_TYPE_DEVICE gets the empty-list layout.
        if (type == VIEW_TYPE_DEVICE) {
            return new DeviceViewHolder((RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.device_overview_list_item_layout2, parent, false));
        } else {
            return new EmptyViewHolder((LinearLayout) LayoutInflater.from(activity).inflate(R.layout.device_select_empty_item_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        bindDevice(holder, position);
    }


    /**
     * Common supertype so one adapter can hold both device and placeholder rows.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class DeviceViewHolder extends BaseViewHolder {
        TextView nameText;
        TextView addressText;
        ImageView statusIcon, rssiIcon, wifiIcon, batteryIcon;
        ImageView arrowIcon, engineIcon;
        TextView firmwareText;
        RelativeLayout rootLayout;

        StatusBlinker statusBlinker;
        StatusBlinker motorBlinker;

        /**
         * Last bound position, written in bindDevice.
         */
        int position;
        String firmwareVersion = null;
        /**
         * Both flags start true. active is rewritten by setInactive; connected is set true by
         * markActive.
         */
        boolean active = true;
        boolean connected = true;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView;
            nameText = (TextView) rootLayout.findViewById(R.id.tvDevName);
            addressText = (TextView) rootLayout.findViewById(R.id.tvDevAddress);
            statusIcon = (ImageView) rootLayout.findViewById(R.id.imgGalriNo);
            rssiIcon = (ImageView) rootLayout.findViewById(R.id.imgRSSI);
            wifiIcon = (ImageView) rootLayout.findViewById(R.id.imgWifi);
            batteryIcon = (ImageView) rootLayout.findViewById(R.id.imgBattery);
            arrowIcon = (ImageView) rootLayout.findViewById(R.id.imgArrowConnect);
            firmwareText = (TextView) rootLayout.findViewById(R.id.tvFWVersion);
            engineIcon = rootLayout.findViewById(R.id.imgEngine);


            // The drawables are adapter fields, so only the first holder loads them; statusOkIcon
            // serves as the loaded marker.
            if (statusOkIcon == null) {
                statusOkIcon = activity.getDrawable(R.drawable.msph_status_ok);
                statusErrIcon = activity.getDrawable(R.drawable.msph_status_err);
                statusInactiveIcon = activity.getDrawable(R.drawable.msph_status_inactive);
                statusOffboardedIcon = activity.getDrawable(R.drawable.msph_status_offboarded);

                statusOnboardingIcon = activity.getDrawable(R.drawable.msph_status_onboarding);
                // Tints the shared instance opaque orange (255, 140, 0), so every row's onboarding
                // icon carries this tint.
                statusOnboardingIcon.setTint(Color.argb(0xFF, 0xFF, 0x8C, 0));

                wifiOkIcon = activity.getDrawable(R.drawable.ic_wifi_ok);
                wifiErrIcon = activity.getDrawable(R.drawable.ic_wifi_err);
                wifiInactiveIcon = activity.getDrawable(R.drawable.ic_wifi_inactive);

                battery20Icon = activity.getDrawable(R.drawable.ic_battery_20);
                battery40Icon = activity.getDrawable(R.drawable.ic_battery_40);
                battery60Icon = activity.getDrawable(R.drawable.ic_battery_60);
                battery80Icon = activity.getDrawable(R.drawable.ic_battery_80);
                battery100Icon = activity.getDrawable(R.drawable.ic_battery_100);
                batteryInactiveIcon = activity.getDrawable(R.drawable.ic_battery_inactive);

                rssi1Icon = activity.getDrawable(R.drawable.ic_ble_rssi_new_1);
                rssi2Icon = activity.getDrawable(R.drawable.ic_ble_rssi_new_2);
                rssi3Icon = activity.getDrawable(R.drawable.ic_ble_rssi_new_3);
                rssiInactiveIcon = activity.getDrawable(R.drawable.ic_ble_rssi_new_inactive);

                motorDefaultIcon = activity.getDrawable(R.drawable.motor_default_32);
                motorInactiveIcon = activity.getDrawable(R.drawable.motor_inactive_32);
            }

            // Each holder gets its own blinkers over the shared drawables. Status alternates the
            // onboarding and inactive icons; the motor alternates the default and inactive icons.
            statusBlinker = new StatusBlinker(statusIcon, statusOnboardingIcon, statusInactiveIcon);
            motorBlinker = new StatusBlinker(engineIcon, motorDefaultIcon, motorInactiveIcon);
        }


        public void showOfflineIcons() {
            wifiIcon.setImageDrawable(wifiInactiveIcon);
            batteryIcon.setImageDrawable(batteryInactiveIcon);
        }


        /**
         * With apiVers above 0, status 0 to 4 maps to the 20 to 100 percent icons, so status 2
         * shows 60. Any other status, or apiVers of 0 or less, shows the inactive battery icon.
         */
        public void setBattery2(int status, int apiVers) {
            new StringBuilder().append("setBattery(")
                    .append(status).append(", ").append(apiVers).append(")");
            if (apiVers > 0) {
                if (status == 0) {
                    batteryIcon.setImageDrawable(battery20Icon);
                } else if (status == 1) {
                    batteryIcon.setImageDrawable(battery40Icon);
                } else if (status == 2) {
                    batteryIcon.setImageDrawable(battery60Icon);
                } else if (status == 3) {
                    batteryIcon.setImageDrawable(battery80Icon);
                } else if (status == 4) {
                    batteryIcon.setImageDrawable(battery100Icon);
                } else {
                    batteryIcon.setImageDrawable(batteryInactiveIcon);
                }
            } else {
                batteryIcon.setImageDrawable(batteryInactiveIcon);
            }
        }


        public void showConnected() {
            // Greys every icon and sets active to false, so the later setFirmwareVersion call
            // leaves the connected text in place.
            setInactive(true);
            firmwareText.setVisibility(View.VISIBLE);
            firmwareText.setText(activity.getString(R.string.dev_overview_dev_connected));
        }


        /**
         * Does nothing while the row is inactive. A null version shows only the "version" prefix
         * and leaves the text INVISIBLE.
         */
        public void setFirmwareVersion(String version) {
            if (!active) return;
            firmwareVersion = version;
            new StringBuilder().append("setting FW Version ").append(version);
            firmwareText.setText(activity.getString(R.string.dev_overview_version) + " " + (version == null ? "" : version));
            firmwareText.setVisibility(firmwareVersion == null ? View.INVISIBLE : View.VISIBLE);
            new StringBuilder().append("set FW Version: ").append(activity.getString(R.string.dev_overview_version))
                    .append(" ").append(version == null ? "" : version);
        }


        /**
         * state true means inactive. It sets active to false, puts inactive icons on every
         * indicator and tints the arrow with icon_inactive. state false restores only the motor
         * icon and the arrow tint; the caller refills the other icons.
         */
        public void setInactive(boolean state) {
            active = !state;
            if (state) {
                engineIcon.setImageDrawable(motorInactiveIcon);
                statusIcon.setImageDrawable(statusInactiveIcon);
                rssiIcon.setImageDrawable(rssiInactiveIcon);
                wifiIcon.setImageDrawable(wifiInactiveIcon);
                batteryIcon.setImageDrawable(batteryInactiveIcon);

                // The arrow keeps its layout drawable, so it is tinted through DrawableCompat.wrap
                // instead of being replaced.
                Drawable wrappedDrawable = DrawableCompat.wrap(arrowIcon.getDrawable());
                DrawableCompat.setTint(wrappedDrawable,
                        ContextCompat.getColor(activity, R.color.icon_inactive));
            } else {
                engineIcon.setImageDrawable(motorDefaultIcon);
                Drawable wrappedDrawable = DrawableCompat.wrap(arrowIcon.getDrawable());
                DrawableCompat.setTint(wrappedDrawable,
                        ContextCompat.getColor(activity, R.color.icons));
            }
        }


        public void setStatusIcon(boolean isOnboarding, boolean isHealthy) {
            // A false onboarding flag always shows the offboarded icon, whatever the health flag
            // is.
            if (!isOnboarding) {
                statusIcon.setImageDrawable(statusOffboardedIcon);
            } else {
                statusIcon.setImageDrawable(isHealthy ? statusOkIcon : statusErrIcon);
            }
        }


        public void setName(String name, String address) {
            // A null or whitespace-only name becomes the placeholder string wrapped in angle
            // brackets. The address view is hidden on every call.
            if (name == null || name.trim().isEmpty()) {
                name = "<" + activity.getString(R.string.dev_overview_no_dev_name) + ">";
            }
            nameText.setText(name);
            addressText.setVisibility(View.GONE);
        }


        public void showLost() {
            setInactive(true);
            firmwareText.setVisibility(View.VISIBLE);
            firmwareText.setText(activity.getString(R.string.dev_overview_dev_lost));
        }


        /**
         * Thresholds apply to the magnitude. For example, -60 becomes 60, which is above 55 and at
         * most 75, so two bars are shown. A magnitude of 100 or more shows the inactive icon.
         */
        public void setRssi(int rssi) {
            rssi = Math.abs(rssi);
            if (rssi <= 55) {
                rssiIcon.setImageDrawable(rssi3Icon);
            } else if (rssi <= 75) {
                rssiIcon.setImageDrawable(rssi2Icon);
            } else if (rssi < 100) {
                rssiIcon.setImageDrawable(rssi1Icon);
            } else {
                rssiIcon.setImageDrawable(rssiInactiveIcon);
            }
        }


        public void markActive(boolean active) {
            // Greys the row (active becomes false) while setting connected to true. The row then
            // still answers CONNECT taps but not BLINK taps.
            setInactive(true);
            connected = true;
        }


        public void setWifiState(boolean available) {
            wifiIcon.setImageDrawable(available ? wifiOkIcon :wifiErrIcon);
        }


        public void stopMotorBlinkIfRunning() {
            // Calls toggle only while blinking, so a stopped blinker is not started by accident.
            if (motorBlinker.blinking) {
                motorBlinker.toggle();
            }
        }

        public void toggleStatusBlink() {
            statusBlinker.toggle();
        }

        public void toggleMotorBlink() {
            motorBlinker.toggle();
        }
    }

    public class EmptyViewHolder extends BaseViewHolder {
        LinearLayout rootLayout;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            rootLayout = (LinearLayout) itemView;
        }
    }


    /**
     * Alternates one ImageView between two drawables while blinking, with one Timer per run.
     */
    private class StatusBlinker {
        ImageView image;
        Timer timer;
        boolean blinking, visibleState;
        Drawable onIcon;
        Drawable offIcon;


        StatusBlinker(ImageView iv, Drawable onIcon, Drawable offIcon) {
            image = iv;
            this.onIcon = onIcon;
            this.offIcon = offIcon;
        }


        void toggle() {
            // Starting creates a new Timer that first fires after 200 ms and then every 200 ms.
            // Stopping cancels the timer and drops it.
            if (!blinking) {
                visibleState = true;
                blinking = true;
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Flipped on the Timer thread and read on the handler's thread.
                        // visibleState starts true, so the first tick shows offIcon and the second
                        // shows onIcon.
                        visibleState = !visibleState;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                image.setImageDrawable(visibleState ? onIcon : offIcon);
                            }
                        });
                    }
                }, 200, 200);
            } else {
                blinking = false;
                timer.cancel();
                timer = null;
                // The image is put back on onIcon when blinking stops.
                image.setImageDrawable(onIcon);
            }
        }
    }

}
