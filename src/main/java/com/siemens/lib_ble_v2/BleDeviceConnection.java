/*
 * Manages one BLE GATT link to a device: connecting with a timeout and retries, a pairing
 * handshake, and a serialized write queue with optional reply reads. Control runs through the
 * platform callbacks; for API version 4 and above, a connection triggers service discovery, an MTU
 * request, a probe read of the read characteristic and a notification-descriptor write, and each
 * step advances the shared ConnectionState that setState forwards to the device object. Outgoing
 * data is split into MTU-sized chunks in writeQueue, and each write callback sends the next chunk.
 * When a request that expects a reply finishes, the write characteristic is read for a header that
 * may announce a length-prefixed payload, which is then fetched by repeated reads. Notifications
 * are decoded to ErrorCode values and passed to the registered NotifyWaiter entries, while bond
 * and pairing broadcasts go to a receiver registered in connect and unregistered in disconnect.
 */
package com.siemens.lib_ble_v2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.siemens.lib_ble_v2.ConnectionListener.ConnectionState;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static com.siemens.lib_ble_v2.BleConstants.NOTIFY_CHARACTERISTIC;
import static com.siemens.lib_ble_v2.BleConstants.READ_CHARACTERISTIC;
import static com.siemens.lib_ble_v2.BleConstants.SERVICE_UUID;
import static com.siemens.lib_ble_v2.BleConstants.WRITE_CHARACTERISTIC;

public class BleDeviceConnection {

    private static final String TAG = "v";

    /**
     * Each constant carries an 8-character prefix that createCommand copies into the first 8 bytes
     * of a 12-byte header; exactly 8 bytes are copied, so a shorter prefix would make the copy
     * throw and a longer one would be cut.
     */
    public enum CommandType {
        JSON("JSONFILE"),
        BINA("BINAFILE"),
        FW("UPDATEFW");

        private String prefix;

        CommandType(String prefix) {
            this.prefix = prefix;
        }

    }

    /**
     * One chunk of an outgoing payload, bound to its target characteristic and the request it
     * belongs to. All chunks of one send share a PendingRequest, and writeNext compares their
     * request ids to find where one request ends and the next begins.
     */
    private class QueuedWrite {

        private PendingRequest request;
        private BluetoothGattCharacteristic characteristic;
        private byte[] bytes;

        public QueuedWrite(byte[] byffer, BluetoothGattCharacteristic characteristic, PendingRequest request) {
            this.characteristic = characteristic;
            this.request = request;
            bytes = byffer;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return characteristic;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public PendingRequest getRequest() {
            return request;
        }
    }

    /**
     * State of one logical send, identified by a random UUID. responseExpected decides whether,
     * after its last chunk, the write characteristic is read for a reply through readPendingStatus
     * or success is reported at once; succeeded is set by onCharacteristicRead once that reply has
     * been handled.
     */
    private class PendingRequest {

        private boolean responseExpected;
        private UUID requestId;
        private ObjectCallback callback;
        private boolean succeeded = false;
        private Object payload = null;
        private boolean silent = false;

        public PendingRequest(boolean responseExpected, ObjectCallback callback, boolean silent) {
            this.responseExpected = responseExpected;
            this.callback = callback;
            this.requestId = UUID.randomUUID();
            this.silent = silent;
        }

        /**
         * Suppressed for silent requests, which learn their outcome from the one-shot notify
         * listener in sendJsonWithCallback through notifyResponse or notifyFailure; neither of
         * those checks silent.
         */
        public void notifyCallbackSuccess() {
            if (callback != null && !silent) {
                callback.onResult(payload);
            }
        }

        /**
         * writeNext and drainWriteQueue call this just before a request's first chunk is written,
         * and only when no reply read is pending, so onComplete fires as transmission starts.
         */
        public void notifyCallbackDone() {
            if (callback != null) {
                callback.onComplete();
            }
        }

        public UUID getRequestId() {
            return requestId;
        }

        public boolean isSucceeded() {
            return succeeded;
        }

        public boolean isResponseExpected() {
            return responseExpected;
        }

        /**
         * A failure is reported to the same onResult method as a success, with null as the result.
         */
        public void notifyFailure() {
            if (callback != null) {
                callback.onResult(null);
            }
        }

        public void notifyResponse() {
            Log.d(TAG, "notifying");
            if (callback != null) {
                callback.onResult(payload);
            } else {
                Log.d(TAG, "no callback");
            }
        }

        public void setSucceeded(boolean succeeded) {
            this.succeeded = succeeded;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }
    }

    /**
     * In milliseconds (30 s); connectDevice schedules ConnectTimeoutTask with it.
     */
    public static final int CONNECTION_TIMEOUT = 30 * 1000;

    private BleDevice device;
    private Context context;
    private BluetoothDevice bDevice;
    private BluetoothGatt gatt;
    private boolean connected = false;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private HandlerThread handlerThread;
    private Handler handler;
    private boolean userDisconnect = false;
    /**
     * Stays 0 until onMtuChanged stores the negotiated value; enqueueWrite splits payloads at mtu
     * - 3 bytes, leaving room for the 3-byte ATT write header.
     */
    private int mtu = 0;
    private String receivedText;
    /**
     * Collects the chunks of a length-prefixed reply; reset together with remainingLength whenever
     * a header announcing a new length is read.
     */
    private ByteArrayOutputStream receivedBytes = new ByteArrayOutputStream();
    private int remainingLength;
    /**
     * Also the lock that guards writing, awaitingResponse and inFlightWrite between caller threads
     * and the GATT callback thread.
     */
    private Queue writeQueue = new LinkedList<>();
    /**
     * True while a chain of writes runs; drainWriteQueue returns at once when it is set, so a new
     * send does not start a second GATT write alongside the one in flight. Android's GATT client
     * runs one operation at a time.
     */
    private boolean writing = false;
    private HashMap cache = new HashMap<>();
    /**
     * The chunk last handed to writeCharacteristic. It is kept after its callback until the next
     * chunk is taken, so that writeNext can detect a request boundary.
     */
    private QueuedWrite inFlightWrite = null;
    /**
     * Set by setPendingRequest while the reply of a finished request is being read; it holds back
     * every further write until resumeAfterResponse clears it.
     */
    private boolean awaitingResponse = false;
    private PendingRequest pendingRequest = null;
    /**
     * Created only by connectDevice, so on the direct connectGatt path it stays null, which is why
     * every cancel is guarded by a null check.
     */
    private ConnectTimeoutTask connectTimeout;
    private Timer timer;
    private int pairRetryCount;
    private int connectRetryCount;

    /**
     * Runs on the Timer's own thread once CONNECTION_TIMEOUT elapses. It cancels itself and its
     * timer so it cannot fire again, then calls disconnect, which sets userDisconnect so the
     * resulting disconnect callback does not start a retry.
     */
    class ConnectTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "Connection timed out");
            timer.cancel();
            connectTimeout.cancel();
            disconnect();
        }
    }

    /**
     * Pairs a ProgressListener with the error codes it wants; a oneShot waiter removes itself from
     * listeners after its first match.
     */
    private class NotifyWaiter {
        private ErrorCode[] codes;
        private boolean oneShot;
        private ProgressListener listener;

        public NotifyWaiter(ErrorCode[] codes, boolean oneShot, ProgressListener listener) {
            this.codes = codes;
            this.oneShot = oneShot;
            this.listener = listener;
        }

        /**
         * Called from onCharacteristicChanged while that thread already holds the listeners lock;
         * Java monitors are reentrant, so the nested synchronized does not block. Returns whether
         * the code was one of this waiter's codes.
         */
        public boolean dispatch(ErrorCode code) {
            boolean matchingCode = Arrays.asList(codes).contains(code);
            if (matchingCode) {
                listener.onProgress(code);
                if (oneShot) {
                    synchronized (listeners) {
                        listeners.remove(this);
                    }
                }
                return true;
            }
            return false;
        }

        public boolean matchesListener(ProgressListener otherListener) {
            return listener.equals(otherListener);
        }

        /**
         * Equality depends on the listener alone; codes and oneShot are ignored, so two waiters
         * wrapping the same listener compare equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else if (obj.getClass() == getClass()) {
                NotifyWaiter other = (NotifyWaiter) obj;
                if (!(Objects.equals(this.listener, other.listener))) {
                    return false;
                }
            } else if (obj.getClass() == ProgressListener.class) {
                ProgressListener otherListener = (ProgressListener) obj;
                if (!(Objects.equals(this.listener, otherListener))) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Holds NotifyWaiter entries; every access synchronizes on it, because entries are added from
     * caller threads and read on the GATT callback thread.
     */
    private List listeners = new ArrayList();

    public BleDeviceConnection(Context context, BluetoothDevice bDevice, BleDevice device) {
        this.bDevice = bDevice;
        this.context = context;
        this.device = device;
    }


    /**
     * Platform callbacks that drive the connection and pairing handshake and the write/reply
     * cycle; they run on a binder thread, not the caller's thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int oldState, int newState) {
            super.onConnectionStateChange(gatt, oldState, newState);
            Log.d(TAG, "new State: " + newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (connectTimeout != null) {
                        Log.d(TAG, "cancelling timeout timer");
                        connectTimeout.cancel();
                        timer.cancel();
                    }
                    // Resetting here gives a later drop of this link the full set of retries
                    // again.
                    connectRetryCount = 0;
                    setState(ConnectionState.CONNECTED);
                    Log.d(TAG, "Connected");
                    connected = true;
                    BleDeviceConnection.this.gatt = gatt;
                    // Below API version 4 the handshake stops here, and service discovery waits
                    // for BOND_BONDED in bondReceiver.
                    if (device.getVersion().getApiVersion() < 4) {
                        break;
                    }
                    gatt.discoverServices();
                    Log.d(TAG, "gatt.discoverServices() returned");
                    setState(ConnectionState.FETCHING_SERVICES);
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "Connection failed/ended! (old: " + oldState + " / new: " + newState + ")");
                    connected = false;
                    // Cleared under the queue lock so that no chunk or pending reply outlives the
                    // link and a later writeNext starts from an empty state.
                    synchronized (writeQueue) {
                        writeQueue.clear();
                        writing = false;
                        awaitingResponse = false;
                        inFlightWrite = null;
                    }
                    DeviceParameter.resetAll();
                    gatt.close();
                    BleDeviceConnection.this.gatt = null;
                    // The second argument is the status the platform reports (the parameter is
                    // named oldState). GATT_SUCCESS and 19 are treated as a normal end, with no
                    // retry.
                    if (oldState == BluetoothGatt.GATT_SUCCESS || oldState == 19) {
                        Log.d(TAG, "connection terminated by user");
                        setState(ConnectionState.DISCONNECTED);
                    } else {
                        // retry unless the user disconnected
                        if (!userDisconnect) {
                            // Only the first failure of a series notifies the reconnect listeners;
                            // retries that follow do not report again.
                            if (connectRetryCount == 0) {
                                notifyHostConnectFailed();
                            }
                            // The counter starts at 0 and grows after each check, so counts 0, 1
                            // and 2 retry (three retries), and the failure at count 3 reports a
                            // disconnect and stops.
                            if (connectRetryCount < 3) {
                                Log.d(TAG, "connection failed, retrying (count: " + connectRetryCount + "/" + 3 + ")");
                                // The failed attempt's timeout would otherwise end the retried link.
                                if (connectTimeout != null) {
                                    connectTimeout.cancel();
                                    timer.cancel();
                                }
                                connect();
                            } else {
                                notifyHostDisconnected();
                                setState(ConnectionState.DISCONNECTED);
                            }
                            connectRetryCount++;
                        }
                    }
                    break;
                default:
                    Log.d(TAG, "unknown State. Old State: " + oldState + ". New State: " + newState);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered");
            super.onServicesDiscovered(gatt, status);
            List<BluetoothGattService> gattServices = gatt.getServices();
            for (int i = 0; i < gattServices.size(); i++) {
                Log.d(TAG, "Service found: " + gattServices.get(i).getUuid());
            }
            setState(ConnectionState.PAIRING_STARTED);
            // reset retry count for pairing
            pairRetryCount = 0;
            gatt.requestMtu(512);

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (characteristic.equals(service.getCharacteristic(NOTIFY_CHARACTERISTIC))) {
                ErrorCode code = ErrorCode.fromBytes(characteristic.getValue());
                Log.d(TAG, "notify " + code);
                synchronized (listeners) {
                    // iterate over a copy, one-shot listeners remove themselves
                    for (Iterator iter = new ArrayList(listeners).iterator(); iter.hasNext(); ) {
                        NotifyWaiter listener = (NotifyWaiter) iter.next();
                        listener.dispatch(code);
                    }
                }
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "onCharacteristicWrite(), status: " + status);
            Log.d(TAG, "queue length: " + writeQueue.size());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // the lock keeps this from running between the header and the body of a JSON write
                synchronized (writeQueue) {
                    writeNext();
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorRead(), status: " + status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(TAG, "onCharacteristicRead: " + status + ", state: " + state);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String value = characteristic.getValue().toString();
                Log.d(TAG, value);
                if (state == ConnectionState.PAIRING_STARTED) {
                    // The probe's value is not used; its success alone moves pairing on to
                    // enabling notifications.
                    BluetoothGattCharacteristic cWrite = gatt.getService(SERVICE_UUID).getCharacteristic(NOTIFY_CHARACTERISTIC);
                    enableNotifications(cWrite);
                } else if (state == ConnectionState.PAIRING_FINISHED) {
                    String tmp = "";
                    int length = 0;
                    // A read of the write characteristic comes from readPendingStatus and holds
                    // the reply header.
                    if (characteristic.equals(gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_CHARACTERISTIC))) {
                        // response to written data
                        tmp = new String(characteristic.getValue());
                        Log.d(TAG, "read: " + tmp);
                        // The header mirrors createCommand: an 8-byte prefix and a little-endian
                        // length at offset 8; for example, bytes 2C 01 00 00 give 300. Replies
                        // with any other prefix leave the length at 0.
                        if (tmp.startsWith("JSON")) {
                            length = readLittleEndianInt(characteristic.getValue(), 8);
                        } else if (tmp.startsWith("BINA")) {
                            length = readLittleEndianInt(characteristic.getValue(), 8);
                        }
                        Log.d(TAG, "length: " + length);
                        // With a payload announced, reads of the read characteristic repeat; each
                        // return holds back the callback and keeps writes paused until every byte
                        // has arrived.
                        if (length > 0) {
                            receivedText = "";
                            receivedBytes.reset();
                            remainingLength = length;
                            BluetoothGattCharacteristic cRead = gatt.getService(SERVICE_UUID).getCharacteristic(READ_CHARACTERISTIC);
                            gatt.readCharacteristic(cRead);
                            return;
                        } else {
                            // No payload follows, so the request succeeds with whatever payload it
                            // already had.
                            pendingRequest.setSucceeded(true);
                        }
                    } else if (characteristic.equals(gatt.getService(SERVICE_UUID).getCharacteristic(READ_CHARACTERISTIC))) {
                        tmp = new String(characteristic.getValue());
                        Log.d(TAG, "tmp String is: " + tmp);
                        // Each read is appended whole, and remainingLength drops by its size; for
                        // example, 300 expected with 200-byte reads goes 300, 100, -100, ending
                        // after the second read with all 400 received bytes kept.
                        receivedBytes.write(characteristic.getValue(), 0, characteristic.getValue().length);
                        remainingLength = remainingLength - characteristic.getValue().length;
                        if (remainingLength > 0) {
                            BluetoothGattCharacteristic cRead = gatt.getService(SERVICE_UUID).getCharacteristic(READ_CHARACTERISTIC);
                            gatt.readCharacteristic(cRead);
                            return;
                        }
                        // Decoded with the platform default charset.
                        receivedText = new String(receivedBytes.toByteArray());
                        pendingRequest.setSucceeded(true);
                        pendingRequest.setPayload(receivedText);
                    } else {
                        return;
                    }
                    // Reached only once the reply is complete; the callback runs before
                    // resumeAfterResponse lets the queued writes continue.
                    pendingRequest.notifyCallbackSuccess();
                    resumeAfterResponse();

                }

            } else {
                // read failed
                if (state == ConnectionState.PAIRING_STARTED) {
                    // Counts 0 to 4 retry the probe, five retries in all; the failure at count 5
                    // cancels pairing. Failed reads in other states are only logged.
                    if (pairRetryCount < 5) {
                        Log.d(TAG, "pairing failed, retrying (count: " + pairRetryCount + "/" + 5 + ")");
                        readResponseLength();
                    } else {
                        setState(ConnectionState.PAIRING_CANCELLED);
                    }
                    pairRetryCount++;
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG, "onDescriptorWrite(), status: " + status);
            UUID notify_desc_to_check = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattCharacteristic notifyCharacteristic = gatt.getService(SERVICE_UUID).getCharacteristic(NOTIFY_CHARACTERISTIC);

            // Only the notify characteristic's configuration descriptor counts: success enables
            // reply handling through PAIRING_FINISHED, and failure ends in PAIRING_FAILED.
            if (descriptor.equals(notifyCharacteristic.getDescriptor(notify_desc_to_check)) && status == BluetoothGatt.GATT_SUCCESS) {
                setState(ConnectionState.PAIRING_FINISHED);
            } else if (descriptor.equals(notifyCharacteristic.getDescriptor(notify_desc_to_check)) && status != BluetoothGatt.GATT_SUCCESS) {
                setState(ConnectionState.PAIRING_FAILED);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d(TAG, "onMtuChanged(), MTU is " + mtu + ", status: " + status);
            // Stored whatever the status, and then used by enqueueWrite for chunk sizes.
            BleDeviceConnection.this.mtu = mtu;
            readResponseLength();
        }
    };

    /**
     * Enables notifications locally and writes ENABLE_NOTIFICATION_VALUE to the standard 0x2902
     * client characteristic configuration descriptor so the peripheral starts sending them;
     * onDescriptorWrite reports the outcome.
     */
    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "broadcast received: " + intent.getAction());
            // Taken from the address of the connected device, and used as the PIN in both pairing
            // branches below.
            String macTail = MacAddressUtil.parseMacTail(bDevice.getAddress());
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                Log.d(TAG, "pairing request");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int pairType = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                Log.d(TAG, "pairing Type " + pairType);
                // Pairing requests are answered only for API versions below 4; for other versions
                // the broadcast goes on unchanged.
                if (BleDeviceConnection.this.device.getVersion().getApiVersion() < 4) {
                    clearAbortBroadcast();
                    // consent or passkey confirmation
                    if (pairType == 3 || pairType == 2) {
                        try {
                            device.setPairingConfirmation(true);
                            device.setPin(macTail.getBytes());
                            Log.d(TAG,"Setting Pin...");
                            // abortBroadcast stops this ordered broadcast from reaching
                            // lower-priority receivers; connect registers this receiver with
                            // priority 999 so it runs early.
                            abortBroadcast();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (pairType == 0 || pairType == 4) {
                        // PIN or displayed passkey
                        Log.d(TAG, "try pin");
                        if (macTail != null) {
                            try {
                                device.setPairingConfirmation(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                Log.d(TAG, "setting pin");
                                device.setPin(macTail.getBytes());
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }

                        }
                        Log.d(TAG, "... not implemented yet");
                        abortBroadcast();
                    } else {
                        Log.d(TAG, "Unexpected pairing type: " + pairType);
                        abortBroadcast();
                    }
                }
            } else if ("android.bluetooth.device.action.PAIRING_CANCEL".equals(intent.getAction())) {
                Log.d(TAG, "pairing cancelled");
                notifyHostDisconnected();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
                Log.d(TAG, "bond state changed");
                int bondstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    // Compares against the BleDevice's getAddress2, so bond events for other
                    // devices are ignored.
                    if (device.getAddress().equalsIgnoreCase(BleDeviceConnection.this.device.getAddress2())) {
                        switch (bondstate) {
                            case BluetoothDevice.BOND_BONDED:
                                Log.d(TAG, "bonded: " + device);
                                // A bond that completes while disconnecting must not restart the
                                // handshake.
                                if (state == ConnectionState.DISCONNECTING) {
                                    Log.d(TAG, "Disconnecting in progress, ignore event");
                                    break;
                                }
                                if (gatt != null) {
                                    // Devices below API version 4 skipped discovery when
                                    // connected, so it starts here instead.
                                    if (BleDeviceConnection.this.device.getVersion().getApiVersion() < 4) {
                                        gatt.discoverServices();
                                        setState(ConnectionState.FETCHING_SERVICES);
                                        return;
                                    }
                                    // Enables notifications directly, the same step that a
                                    // successful probe read leads to.
                                    BluetoothGattCharacteristic cWrite = gatt.getService(SERVICE_UUID).getCharacteristic(NOTIFY_CHARACTERISTIC);
                                    enableNotifications(cWrite);
                                } else {
                                    Log.e(TAG, "already disconnected when received bond request");
                                    disconnect();
                                }

                                break;
                            case BluetoothDevice.BOND_NONE:
                                Log.d(TAG, "not bonded");
                                setState(ConnectionState.DISCONNECTED);
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                Log.d(TAG, "bonding...");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Builds the 12-byte header: 8 prefix bytes, then the length little-endian. For length 300
     * (0x12C), bytes 8 to 11 are 0x2C, 0x01, 0x00, 0x00.
     */
    private byte[] createCommand(int length, CommandType type) {
        Log.d(TAG, "createJsonCommand(" + length + ", " + type + ")");
        byte[] bytes = new byte[12];
        System.arraycopy(type.prefix.getBytes(), 0, bytes, 0, 8);
        bytes[8] = (byte) (length & 0xff);
        bytes[9] = (byte) ((length >> 8) & 0xff);
        bytes[10] = (byte) ((length >> 16) & 0xff);
        bytes[11] = (byte) ((length >> 24) & 0xff);
        return bytes;
    }


    /**
     * Reverses the encoding in createCommand; the 0xFF masks stop sign extension from filling the
     * higher bits. A top byte of 0x80 or more gives a negative result, which onCharacteristicRead
     * treats as no payload. It needs four bytes from start_index.
     */
    private int readLittleEndianInt(byte[] bytes, int start_index) {
        return (bytes[start_index] & 0xFF) |
                (bytes[start_index + 1] & 0xFF) << 8 |
                (bytes[start_index + 2] & 0xFF) << 16 |
                (bytes[start_index + 3] & 0xFF) << 24;
    }

    /**
     * Used only on the handler-thread path below API version 4. The timeout starts before
     * connectGatt, so a connection that never reports back still ends in disconnect.
     */
    private boolean connectDevice(BluetoothDevice bDevice) {
        if (bDevice == null) {
            return false;
        }
        timer = new Timer();
        connectTimeout = new ConnectTimeoutTask();
        timer.schedule(connectTimeout, CONNECTION_TIMEOUT);
        try {
            if (context != null) {
                gatt = bDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            disconnect();
            return false;
        }
        return true;
    }

    private void notifyHostDisconnected() {
        device.disconnectListeners();
    }

    private void notifyHostConnectFailed() {
        device.reconnectListeners();
    }

    /**
     * Setting awaitingResponse makes writeNext and drainWriteQueue keep the next chunk queued
     * until resumeAfterResponse runs.
     */
    private void setPendingRequest(PendingRequest request) {
        awaitingResponse = true;
        pendingRequest = request;
    }

    /**
     * Called from the read callback once a reply is fully handled; it clears the flag under the
     * lock and resumes the queue.
     */
    private void resumeAfterResponse() {
        synchronized (writeQueue) {
            awaitingResponse = false;
            writeNext();
        }
    }

    /**
     * Advances the queue from the write and read callbacks, while the queue lock is held. Example:
     * request A expects a reply and has two chunks, then B has one; after A's second chunk, peek
     * finds B, A's reply is read while B waits, and on resume A counts as succeeded, onComplete
     * fires for B, and B's chunk is written.
     */
    private void writeNext() {
        if (gatt != null) {
            if (!writeQueue.isEmpty()) {
                writing = true;
                QueuedWrite nextPackage = (QueuedWrite) writeQueue.peek();
                if (inFlightWrite != null) {
                    if (!inFlightWrite.getRequest().getRequestId().equals(nextPackage.getRequest().getRequestId())) {
                        if (inFlightWrite.getRequest().isResponseExpected() && !inFlightWrite.getRequest().isSucceeded()) {
                            readPendingStatus(inFlightWrite.getRequest());
                        } else if (!inFlightWrite.getRequest().isResponseExpected()) {
                            inFlightWrite.getRequest().notifyCallbackSuccess();
                        }
                        if (!awaitingResponse) {
                            nextPackage.getRequest().notifyCallbackDone();
                        }
                    }
                }
                // With no previous chunk this is the first request since the queue was idle.
                if (inFlightWrite == null) {
                    if (!awaitingResponse) {
                        nextPackage.getRequest().notifyCallbackDone();
                    }
                }
                // While a reply is read, the chunk stays at the queue head (peek, not poll) and is
                // written on resume.
                if (!awaitingResponse) {
                    inFlightWrite = (QueuedWrite) writeQueue.poll();
                    Log.d(TAG, "data: " + new String(nextPackage.getBytes()));
                    Log.d(TAG, "characteristic: " + nextPackage.getCharacteristic().toString());
                    nextPackage.getCharacteristic().setValue(nextPackage.getBytes());
                    gatt.writeCharacteristic(nextPackage.getCharacteristic());
                }
            } else {
                writing = false;
                // The queue is empty: the last request ends by reading its reply or reporting
                // success; inFlightWrite is cleared first so a later call does not finish it a
                // second time.
                QueuedWrite packageWritten = inFlightWrite;
                inFlightWrite = null;
                if (packageWritten != null) {
                    boolean expectsResponse = packageWritten.getRequest().isResponseExpected();
                    PendingRequest request = packageWritten.getRequest();
                    if (expectsResponse) {
                        readPendingStatus(request);
                    } else {
                        request.notifyCallbackSuccess();
                    }
                }
            }
        } else {
            writeQueue.clear();
            writing = false;
            inFlightWrite = null;
        }
    }

    /**
     * Callers hold the writeQueue lock. With a 512-byte MTU, splitAt is 509, so 1200 bytes become
     * chunks 0 to 509, 509 to 1018 and 1018 to 1200. A null or empty payload adds nothing and does
     * not start the queue.
     */
    private void enqueueWrite(byte[] bytes, BluetoothGattCharacteristic characteristic, PendingRequest request) {
        int splitAt = mtu - 3;
        if (bytes == null || bytes.length == 0) {
            return;
        }
        if (bytes.length <= splitAt) {
            writeQueue.add(new QueuedWrite(bytes, characteristic, request));
        } else if (bytes.length > splitAt) {
            for (int i = 0; i < bytes.length; i += splitAt) {
                int copyTo = Math.min(i + splitAt, bytes.length);
                writeQueue.add(new QueuedWrite(Arrays.copyOfRange(bytes, i, copyTo), characteristic, request));
            }
        }
        drainWriteQueue();
    }

    private void connectViaHandler() {
        handlerThread = new HandlerThread("SiConnHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // connectDevice runs on the new thread and starts the connection timeout as well.
                connectDevice(bDevice);
                // The thread is needed for this call only: GATT callbacks do not use it.
                Looper.myLooper().quitSafely();
            }
        });
    }

    /**
     * Reads the read characteristic; during PAIRING_STARTED, success leads to enabling
     * notifications and failure retries this call.
     */
    private void readResponseLength() {
        BluetoothGattCharacteristic cRead = gatt.getService(SERVICE_UUID).getCharacteristic(READ_CHARACTERISTIC);
        gatt.readCharacteristic(cRead);
    }

    /**
     * Pauses writes, then reads the write characteristic, whose header onCharacteristicRead parses
     * in PAIRING_FINISHED.
     */
    private void readPendingStatus(PendingRequest request) {
        setPendingRequest(request);
        BluetoothGattCharacteristic cWrite = gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_CHARACTERISTIC);
        gatt.readCharacteristic(cWrite);
    }

    /**
     * Entry point from enqueueWrite. It makes the same choice as writeNext but returns while
     * writing is set, so only a send made while idle starts the chain, and the write callbacks
     * carry it on.
     */
    private void drainWriteQueue() {
        if (writing) {
            return;
        }
        if (gatt != null) {
            if (!writeQueue.isEmpty()) {
                writing = true;
                QueuedWrite nextPackage = (QueuedWrite) writeQueue.peek();
                if (inFlightWrite != null) {
                    if (!inFlightWrite.getRequest().getRequestId().equals(nextPackage.getRequest().getRequestId())) {
                        if (inFlightWrite.getRequest().isResponseExpected() && !inFlightWrite.getRequest().isSucceeded()) {
                            readPendingStatus(inFlightWrite.getRequest());
                        } else {
                            inFlightWrite.getRequest().notifyCallbackSuccess();
                        }
                        if (!awaitingResponse) {
                            nextPackage.getRequest().notifyCallbackDone();
                        }
                    }
                }
                if (inFlightWrite == null) {
                    if (!awaitingResponse) {
                        nextPackage.getRequest().notifyCallbackDone();
                    }
                }
                if (!awaitingResponse) {
                    inFlightWrite = (QueuedWrite) writeQueue.poll();
                    Log.d(TAG, "data: " + new String(nextPackage.getBytes()));
                    Log.d(TAG, "characteristic: " + nextPackage.getCharacteristic().toString());
                    nextPackage.getCharacteristic().setValue(nextPackage.getBytes());
                    gatt.writeCharacteristic(nextPackage.getCharacteristic());
                }
            } else {
                writing = false;
                QueuedWrite packageWritten = inFlightWrite;
                inFlightWrite = null;
                if (packageWritten != null) {
                    boolean expectsResponse = packageWritten.getRequest().isResponseExpected();
                    PendingRequest request = packageWritten.getRequest();
                    if (expectsResponse) {
                        readPendingStatus(request);
                    } else {
                        request.notifyCallbackSuccess();
                    }
                }
            }
        } else {
            writeQueue.clear();
            writing = false;
        }
    }

    /**
     * The device is told only about real changes, so repeated calls with the same state are not
     * forwarded.
     */
    private void setState(ConnectionState newState) {
        if (state != newState) {
            device.updateState(newState);
            state = newState;
        }
    }

    /**
     * oneShot waiters are removed after their first matching code; the others stay until
     * removeNotifyListener.
     */
    public void addNotifyListener(ErrorCode[] errorCodes, boolean oneShot, ProgressListener listener) {
        synchronized (listeners) {
            listeners.add(new NotifyWaiter(errorCodes, oneShot, listener));
        }
    }

    public void connect() {
        Log.d(TAG, "connecting to " + bDevice.getName());
        setState(ConnectionState.CONNECTING);
        /*
         * Register for broadcasts on PIN request
         */
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction("android.bluetooth.device.action.PAIRING_CANCEL");
        intentFilter.setPriority(999);
        // Registered on the application context. Each call registers it again, including the
        // retries started from the disconnect callback.
        context.getApplicationContext().registerReceiver(bondReceiver, intentFilter);

        /*
         * Connect to the device
         */
        if (context != null) {
            // Below API version 4 the connection runs on a handler thread with the timeout;
            // otherwise connectGatt is called directly, with no timeout timer.
            if (device.getVersion().getApiVersion() < 4) {
                connectViaHandler();
            } else {
                gatt = bDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        }
    }

    public void disconnect() {
        // Set first so the disconnect callback does not retry; nothing in this class clears it, so
        // setUserDisconnect(false) is needed before retries work again.
        userDisconnect = true;
        if (bondReceiver != null) {
            try {
                context.getApplicationContext().unregisterReceiver(bondReceiver);
            } catch (Exception e) {
                // receiver may not be registered
            }
        }
        DeviceParameter.resetAll();
        // With gatt closed and null, writeNext and drainWriteQueue drop any chunks that are still
        // queued.
        if (gatt != null) {
            gatt.disconnect();
        }
        if (gatt != null) {
            gatt.close();
        }

        gatt = null;


        try {
            // removeBond is looked up by reflection; any failure, including its absence, is caught
            // and printed.
            Method m = bDevice.getClass().getMethod("removeBond");
            m.invoke(bDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }

        connected = false;
        setState(ConnectionState.DISCONNECTED);
    }

    /**
     * True from STATE_CONNECTED onward, before pairing has finished.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Removes every waiter that wraps this listener, not only the first.
     */
    public void removeNotifyListener(ProgressListener listener) {
        synchronized (listeners) {
            for (Iterator iter = listeners.iterator(); iter.hasNext(); ) {
                NotifyWaiter notifyWaiter = (NotifyWaiter) iter.next();
                if (notifyWaiter.matchesListener(listener)) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * The only way to clear the flag that disconnect sets, which the disconnect callback checks
     * before retrying.
     */
    public void setUserDisconnect(boolean userDisconnect) {
        this.userDisconnect = userDisconnect;
    }

    /**
     * No reply read and no callback.
     */
    public void sendJson(String content, boolean silent) {
        sendJsonWithCallback(content, false, null, silent);
    }

    /**
     * Must be called while connected, as gatt is used directly. expectNotification becomes
     * responseExpected, so when true the write characteristic is read for a reply after the body
     * is sent.
     */
    public void sendJsonWithCallback(String content, boolean expectNotification, ObjectCallback callback, boolean silent) {
        // The length counts encoded bytes, not characters, so it matches the body bytes enqueued
        // below.
        byte[] jsonCommand = createCommand(content.getBytes().length, CommandType.JSON);
        Log.d(TAG, "jsonCmd: " + jsonCommand.toString());

        synchronized (writeQueue) {
            PendingRequest request = new PendingRequest(expectNotification, callback, silent);
            // Silent requests skip the success callback from the write path and report through
            // this one-shot notification listener instead.
            if (silent) {
                addNotifyListener(new ErrorCode[] {ErrorCode.NO_ERRO, ErrorCode.GENERAL_ERROR, ErrorCode.DATA_INCORRECT}, true, new ProgressListener() {
                    @Override
                    public void onProgress(ErrorCode code) {
                        Log.d(TAG, "Received Notification for write JSON: " + code);
                        switch (code) {
                            case NO_ERRO:
                                request.notifyResponse();
                                break;
                            default:
                                request.notifyFailure();
                        }
                    }
                });
            }
            Log.d(TAG, "content: " + content);
            // Header and body are queued under one lock and one request, so no other send can come
            // between them and no request-boundary handling runs between the header and the body.
            enqueueWrite(jsonCommand, gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_CHARACTERISTIC), request);
            enqueueWrite(content.getBytes(), gatt.getService(SERVICE_UUID).getCharacteristic(READ_CHARACTERISTIC), request);
        }
    }

    /**
     * A plain write with no reply read and no callback.
     */
    public void sendString(String content) {
        sendStringQueued(content, false, null);
    }

    /**
     * After the last chunk the write characteristic is read, and the callback gets the reply
     * payload parsed in onCharacteristicRead.
     */
    public void sendStringWithCallback(String content, ObjectCallback callback) {
        sendStringQueued(content, true, callback);
    }

    /**
     * Sends the raw bytes to the write characteristic with no header, chunked by enqueueWrite;
     * gatt must not be null.
     */
    public void sendStringQueued(String content, boolean expectNotification, ObjectCallback callback) {
        synchronized (writeQueue) {
            PendingRequest request = new PendingRequest(expectNotification, callback, false);
            Log.d(TAG, "calling serializeAndQueue for " + content);
            enqueueWrite(content.getBytes(), gatt.getService(SERVICE_UUID).getCharacteristic(WRITE_CHARACTERISTIC), request);
        }
    }

}
