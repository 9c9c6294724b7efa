package app.motor;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.json.simple.JSONObject;

public class DeviceInfo {
    private String serialNumber;
    private String manufacturerProductNumber;
    private String version;

    /**
     * On a ParseException, or when a key is absent, the fields stay null. A top level that is
     * not a JSONObject, or a non-string value, throws ClassCastException out of the constructor.
     */
    public DeviceInfo(String jsonValue) {
        JSONParser jsonParser = new JSONParser();
        try {
            JSONObject jsonObj = (JSONObject) jsonParser.parse(jsonValue);

            serialNumber = (String) jsonObj.get("serialNumber");
            manufacturerProductNumber = (String) jsonObj.get("manufacturerProductNumber");
            version = (String) jsonObj.get("version");
        } catch (ParseException e) {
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
