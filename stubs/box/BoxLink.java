package box;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for one GATT link between the app and a box (the box's side and the phone's Bluetooth
 * stack between them). Robolectric's ShadowBluetoothGatt plays the radio: it calls back at once,
 * on the caller's thread. This link takes those calls in place of the app's callback, lets the box
 * do its part on the box's thread, and then calls the app's BluetoothGattCallback from there, as
 * the stack does from its binder thread: one event after the other, never inside the app's call.
 * The box's GATT service: f1 read/write (request and answer payloads), f2 read/write (commands,
 * JSONFILE headers, answer headers), f3 notify with its 0x2902 descriptor (result codes).
 */
final class BoxLink extends BluetoothGattCallback {

    static final UUID SERVICE = UUID.fromString("5c2613f0-f44c-11e6-9598-0800200c9a66");
    static final UUID F1 = UUID.fromString("5c2613f1-f44c-11e6-9598-0800200c9a66");
    static final UUID F2 = UUID.fromString("5c2613f2-f44c-11e6-9598-0800200c9a66");
    static final UUID F3 = UUID.fromString("5c2613f3-f44c-11e6-9598-0800200c9a66");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Box box;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private final BluetoothGattCharacteristic f1;
    private final BluetoothGattCharacteristic f2;
    private final BluetoothGattCharacteristic f3;
    private final BluetoothGattService service;

    private volatile boolean up;
    private volatile boolean ended;
    private boolean notifying;
    private int mtu = 23;
    private int jsonExpected = -1;
    private final ByteArrayOutputStream json = new ByteArrayOutputStream();
    private byte[] status = header(0);
    private byte[] payload;
    private int payloadPos;
    private Runnable afterRead;

    private BoxLink(Box box, BluetoothGatt gatt, BluetoothGattCallback app) {
        this.box = box;
        this.gatt = gatt;
        this.app = app;
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        int rwPerm = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        f1 = new BluetoothGattCharacteristic(F1, rw, rwPerm);
        f2 = new BluetoothGattCharacteristic(F2, rw, rwPerm);
        f3 = new BluetoothGattCharacteristic(F3, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        f3.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{f1, f2, f3}) {
            c.setValue(new byte[0]);
            service.addCharacteristic(c);
        }
    }

    /** connectGatt to the box's device: the link takes the radio's calls in place of the app's callback. */
    static void open(Box box, BluetoothGatt gatt) {
        ShadowBluetoothGatt radio = shadowOf(gatt);
        BoxLink link = new BoxLink(box, gatt, radio.getGattCallback());
        radio.setGattCallback(link);
        radio.addDiscoverableService(link.service);
        radio.allowCharacteristicNotification(link.f3);
        box.linkRequested(link);
    }

    boolean isUp() {
        return up && !ended;
    }

    private void post(Runnable r) {
        later(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                // as the stack does with an exception thrown by the app's callback
                System.out.println("box " + box.name + ": unhandled exception in callback: " + t);
                t.printStackTrace(System.out);
            }
        }, box.radioDelay()); // radio time: Box.setRadioDelay
    }

    /** On the box's thread after that delay; nothing once the box is taken down. */
    private void later(Runnable r, long millis) {
        try {
            box.exec.schedule(r, millis, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // the box is off
        }
    }

    // ---------------------------------------------------------------- the link's life (box thread)

    void accept() {
        up = true;
        gatt.connect();     // the radio marks the link connected and reports it below
    }

    void fail(int status) {
        ended = true;
        call(() -> app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    void drop(int status) {
        if (ended) {
            return;
        }
        ended = true;
        call(() -> app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** A newer link replaced this one. */
    void end() {
        ended = true;
    }

    private void call(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            System.out.println("box " + box.name + ": unhandled exception in callback: " + t);
            t.printStackTrace(System.out);
        }
    }

    // ---------------------------------------------------------------- the radio's calls (any thread)

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            post(() -> {
                if (ended) {
                    return;
                }
                app.onConnectionStateChange(g, status, newState);
                if (box.api < 4) {
                    box.legacyPairing(this);
                }
            });
        } else if (!ended) {
            // the app ended the link (gatt.disconnect()); after gatt.close() nothing reaches it
            ended = true;
            box.linkEnded(this);
            post(() -> {
                if (!shadowOf(g).isClosed()) {
                    app.onConnectionStateChange(g, 0, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        post(() -> {
            if (!ended) {
                app.onServicesDiscovered(g, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int requested, int status) {
        post(() -> {
            if (!ended) {
                mtu = Math.min(requested, box.mtu);
                app.onMtuChanged(g, mtu, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        byte[] value = d.getValue() == null ? new byte[0] : d.getValue().clone();
        post(() -> {
            if (!ended) {
                notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue().clone();
        // (dashboard helper) a write the app made before it ended the link still reaches the box,
        // as the stack sends it before the disconnect (the dashboard's restart: DoReboot, then close)
        boolean sent = !ended;
        post(() -> {
            if (!sent) {
                return;
            }
            written(c.getUuid(), value);
            if (!ended) {
                app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_SUCCESS);
            }
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] ignored, int status) {
        post(() -> {
            if (ended) {
                return;
            }
            byte[] answer = read(c.getUuid());
            if (answer == null) {
                return;     // a silent box leaves the read unanswered
            }
            c.setValue(answer);
            app.onCharacteristicRead(g, c, answer, BluetoothGatt.GATT_SUCCESS);
            if (c.getUuid().equals(F2) && afterRead != null) {
                Runnable r = afterRead;
                afterRead = null;
                r.run();
            }
        });
    }

    // ---------------------------------------------------------------- the box's side (box thread)

    private void written(UUID uuid, byte[] value) {
        if (uuid.equals(F2)) {
            String text = new String(value, StandardCharsets.US_ASCII);
            if (value.length >= 12 && (text.startsWith("JSONFILE") || text.startsWith("BINAFILE"))) {
                jsonExpected = (value[8] & 0xFF) | (value[9] & 0xFF) << 8 | (value[10] & 0xFF) << 16 | (value[11] & 0xFF) << 24;
                json.reset();
            } else {
                box.command(this, text.trim());
            }
        } else if (uuid.equals(F1) && jsonExpected >= 0) {
            json.write(value, 0, value.length);
            if (json.size() >= jsonExpected) {
                jsonExpected = -1;
                box.json(this, new String(json.toByteArray(), StandardCharsets.UTF_8));
            }
        }
    }

    private byte[] read(UUID uuid) {
        if (!notifying) {
            return new byte[0];     // the pairing read before notifications are on
        }
        if (box.isSilent()) {
            return null;
        }
        if (uuid.equals(F2)) {
            return status;
        }
        if (uuid.equals(F1) && payload != null) {
            int n = Math.min(mtu - 3, payload.length - payloadPos);
            byte[] chunk = Arrays.copyOfRange(payload, payloadPos, payloadPos + n);
            payloadPos += n;
            if (payloadPos >= payload.length) {
                payload = null;
            }
            return chunk;
        }
        return new byte[0];
    }

    /** The answer to the request just written: a JSON text behind a JSONFILE header, or nothing (length 0). */
    void answer(String text) {
        if (text == null) {
            status = header(0);
            payload = null;
        } else {
            payload = text.getBytes(StandardCharsets.US_ASCII);
            payloadPos = 0;
            status = header(payload.length);
        }
    }

    /** A result code a moment after the write completed. */
    void notifyLater(int code, long millis) {
        later(() -> notify(code), millis);
    }

    /** Runs after the app has read the answer header of this request (or after 2 s without that read). */
    void afterStatusRead(Runnable r, long millis) {
        AtomicBoolean done = new AtomicBoolean();
        Runnable once = () -> {
            if (done.compareAndSet(false, true)) {
                r.run();
            }
        };
        afterRead = () -> later(once, millis);
        later(once, 2000 + millis);
    }

    void notify(int code) {
        if (ended || !notifying || box.isSilent()) {
            return;
        }
        byte[] v = {(byte) code, (byte) (code >> 8), (byte) (code >> 16), (byte) (code >> 24)};
        f3.setValue(v);
        call(() -> app.onCharacteristicChanged(gatt, f3, v));
    }

    private static byte[] header(int length) {
        byte[] b = new byte[12];
        System.arraycopy("JSONFILE".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 8);
        b[8] = (byte) length;
        b[9] = (byte) (length >> 8);
        b[10] = (byte) (length >> 16);
        b[11] = (byte) (length >> 24);
        return b;
    }
}
