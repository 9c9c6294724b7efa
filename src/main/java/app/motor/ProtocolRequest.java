/*
 * Shares the firmware protocol version, which is 0 until set, with every request subclass.
 */
package app.motor;

public abstract class ProtocolRequest {

    protected int firmwareProtocolVersion;

    public void setFirmwareProtocolVersion(int firmwareProtocolVersion) {
        this.firmwareProtocolVersion = firmwareProtocolVersion;
    }
}
