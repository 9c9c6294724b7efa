package app.motor;

import b4.b_2;
import a4.c_2;

public class DeviceInfo {
    private String serialNumber;
    private String manufacturerProductNumber;
    private String version;

    /**
     * On a b4.c_2 exception, or when a key is absent, the fields stay null. A top level that is
     * not a c_2, or a non-string value, throws ClassCastException out of the constructor.
     */
    public DeviceInfo(String jsonValue) {
        b_2 jsonParser = new b_2();
        try {
            c_2 jsonObj = (c_2) jsonParser.f(jsonValue);

            serialNumber = (String) jsonObj.get("serialNumber");
            manufacturerProductNumber = (String) jsonObj.get("manufacturerProductNumber");
            version = (String) jsonObj.get("version");
        } catch (b4.c_2 e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the productNumber
     */
    public String getManufacturerProductNumber() {
        return manufacturerProductNumber;
    }
    /**
     * @return the serial number
     */
    public String getSerialNumber() {
        return serialNumber;
    }
    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }
}
