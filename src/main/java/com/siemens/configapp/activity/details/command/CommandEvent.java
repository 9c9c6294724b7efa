package com.siemens.configapp.activity.details.command;

import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.BleDeviceConnection;
import com.siemens.lib_ble_v2.ObjectCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One box command of the detail screen's queue. execute() sends it over the device's connection:
 * a plain command name, or, when json is set, a JSON request. The connection's callback is this
 * object: its start is reported as onRequestStarted and its end, with the box's answer, as
 * onRequestFinished. A command the box does not answer within 15 s ends with a null result, so
 * the queue goes on.
 */
public class CommandEvent implements ObjectCallback {

    private static final long TIMEOUT = 15000L;

    protected final String name;
    protected final String json;
    protected final boolean responseExpected;
    protected final BleDevice device;
    protected RequestListener listener;
    private Timer timer;
    private boolean finished = false;

    protected CommandEvent(String name, String json, boolean responseExpected, BleDevice device, RequestListener listener) {
        this.name = name;
        this.json = json;
        this.responseExpected = responseExpected;
        this.device = device;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /**
     * Throws when the device has no connection, so the queue skips the command.
     */
    public void execute() {
        BleDeviceConnection connection = device.getConnection();
        if (connection == null) {
            throw new IllegalStateException("no connection for " + name);
        }
        startTimeout();
        if (json != null) {
            connection.sendJsonWithCallback(json, responseExpected, this, false);
        } else {
            connection.sendStringQueued(name, responseExpected, this);
        }
    }

    protected void startTimeout() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        }, TIMEOUT);
    }

    /**
     * No answer in time: the command ends without a result.
     */
    protected void onTimeout() {
        onResult(null);
    }

    @Override
    public void onComplete() {
        if (listener != null) {
            listener.onRequestStarted(this, name);
        }
    }

    /**
     * Reports only the first end, the answer or the timeout, whichever comes first.
     */
    @Override
    public void onResult(Object result) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        if (timer != null) {
            timer.cancel();
        }
        if (listener != null) {
            listener.onRequestFinished(this, name, result);
        }
    }
}
