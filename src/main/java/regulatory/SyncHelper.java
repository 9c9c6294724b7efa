package regulatory;

import android.util.Log;

import com.siemens.configapp.MyApplication;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;

import java.util.TimeZone;

/**
 * Sets the clock of the connected, logged-in box to the phone's: system time in seconds since
 * the epoch and the phone's offset from UTC in minutes. The system group is read first, so its
 * other values are written back as the box sent them. Each helper does this once.
 */
public class SyncHelper {

    private static final String TAG = "e";

    private boolean started = false;

    public void start() {
        final BleDevice device = MyApplication.getInstance().getConnectedDevice();
        if (started || device == null || !device.isClientReady() || !device.isLoggedIn()) {
            return;
        }
        started = true;
        final DeviceParameter[] params = new DeviceParameter[]{DeviceParameter.SYSTIME, DeviceParameter.TIMEZONE};
        device.read(params, new ResultCallback() {
            @Override
            public void onSuccess() {
                long now = System.currentTimeMillis();
                DeviceParameter.SYSTIME.setValue(String.valueOf(now / 1000));
                DeviceParameter.TIMEZONE.setValue(String.valueOf(TimeZone.getDefault().getOffset(now) / 60000));
                device.writeDataQueue(params, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "box time set");
                    }

                    @Override
                    public void onError(BleError error) {
                        Log.d(TAG, "setting box time failed: " + error);
                    }
                });
            }

            @Override
            public void onError(BleError error) {
                Log.d(TAG, "reading box time failed: " + error);
            }
        });
    }
}
