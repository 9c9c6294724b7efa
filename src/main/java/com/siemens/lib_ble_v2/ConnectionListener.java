package com.siemens.lib_ble_v2;

public interface ConnectionListener {

    /**
     * Both arguments of onStateChanged come from this enum, so a listener can react to one
     * transition, e.g. CONNECTED to DISCONNECTING.
     */
    enum ConnectionState {
        CONNECTING,
        FETCHING_SERVICES,
        SERVICE_MISSING,
        PAIRING_STARTED,
        PAIRING_CANCELLED,
        PAIRING_FINISHED,
        PAIRING_FAILED,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        LOGIN_START,
        LOGIN_SUCCESS,
        LOGIN_FAILED
    }

    /**
     * Called when BLE connection has changed.
     * Receives new and previous connection state, as defined in ConnectionState
     * @param newState new state
     * @param oldState previous state
     */
    void onStateChanged(ConnectionState newState, ConnectionState oldState);

    /**
     * Called on disconnection
     */
    void onDisconnected();

    /**
     * Called when connection and login setup is finished.
     */
    void onLoginFinished();
}
