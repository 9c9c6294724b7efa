/*
 * Parses a flat JSON object of device data into string fields and writes them back out with
 * toJson. Keys include SerialNumber, MLFB, the rated values, the Cal.* entries and Par.P1 to
 * Par.P8. All parsing happens once in the constructor with android.util.JsonReader. Unknown keys
 * are skipped and absent keys leave their fields null. toJson shortens long serial and MLFB values
 * in place before writing them, so the getters afterwards return the shortened text.
 */
package com.siemens.lib_ble_v2;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class DeviceInfo {
    private String serialNumber;
    private String mlfb;
    private String operatingMode;
    private String voltage;
    private String ratedFrequency;
    private String connection;
    private String ratedPower;
    private String ratedSpeed;
    private String ratedCurrent;
    private String powerFactor;
    private String nominalEfficiency;
    private String calVoltage;
    private String calFrequency;
    private String calConnection;
    private String calPolePairNumber;
    private String par1;
    private String par2;
    private String par3;
    private String par4;
    private String par5;
    private String par6;
    private String par7;
    private String par8;

    public DeviceInfo(String json) {
        // A null input leaves every field null.
        if (json == null) return;
        new StringBuilder().append("Parsing json: ").append(json);
        JsonReader jsonReader = new JsonReader(new StringReader(json));
        try {
            // The input must start with a JSON object. Any other start throws from beginObject and
            // is caught below, leaving all fields null.
            jsonReader.beginObject(); // Start processing the JSON object
            while (jsonReader.hasNext()) { // Loop through all keys
                String key = jsonReader.nextName(); // Fetch the next key
                switch (key) {
                    case "SerialNumber":
                        // nextString accepts string values and returns number values in their text
                        // form, so each value read in these cases must be a string or a number.
                        serialNumber = jsonReader.nextString();
                        break;
                    case "MLFB":
                        mlfb = jsonReader.nextString();
                        break;
                    case "OperatingMode":
                        operatingMode = jsonReader.nextString();
                        break;
                    case "Voltage":
                        voltage = jsonReader.nextString();
                        break;
                    case "RatedFrequency":
                        ratedFrequency = jsonReader.nextString();
                        break;
                    case "Connection":
                        connection = jsonReader.nextString();
                        break;
                    case "RatedPower":
                        ratedPower = jsonReader.nextString();
                        break;
                    case "RatedSpeed":
                        ratedSpeed = jsonReader.nextString();
                        break;
                    case "RatedCurrent":
                        ratedCurrent = jsonReader.nextString();
                        break;
                    case "PowerFactor":
                        powerFactor = jsonReader.nextString();
                        break;
                    case "NominalEfficiency":
                        nominalEfficiency = jsonReader.nextString();
                        break;
                    case "Cal.Voltage":
                        calVoltage = jsonReader.nextString();
                        break;
                    case "Cal.Frequency":
                        calFrequency = jsonReader.nextString();
                        break;
                    case "Cal.Connection":
                        calConnection = jsonReader.nextString();
                        break;
                    case "Cal.PolePairNumber":
                        calPolePairNumber = jsonReader.nextString();
                        break;
                    case "Par.P1":
                        par1 = jsonReader.nextString();
                        break;
                    case "Par.P2":
                        par2 = jsonReader.nextString();
                        break;
                    case "Par.P3":
                        par3 = jsonReader.nextString();
                        break;
                    case "Par.P4":
                        par4 = jsonReader.nextString();
                        break;
                    case "Par.P5":
                        par5 = jsonReader.nextString();
                        break;
                    case "Par.P6":
                        par6 = jsonReader.nextString();
                        break;
                    case "Par.P7":
                        par7 = jsonReader.nextString();
                        break;
                    case "Par.P8":
                        par8 = jsonReader.nextString();
                        break;
                    default:
                        // skipValue consumes the whole value, including a nested object or array,
                        // so unknown keys of any shape are passed over.
                        jsonReader.skipValue();
                        break;
                }
            }
            // Checks that the object closes. Content after the closing brace is not read.
            jsonReader.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public String getCalConnection() {
        return calConnection;
    }

    public String getCalFrequency() {
        return calFrequency;
    }

    public String getCalPolePairNumber() {
        return calPolePairNumber;
    }

    public String getCalVoltage() {
        return calVoltage;
    }

    public String getConnection() {
        return connection;
    }

    public String getMlfb() {
        return mlfb;
    }

    public String getNominalEfficiency() {
        return nominalEfficiency;
    }

    public String toJson() {
        // serialNumber and mlfb must be non-null here. A serial longer than 19 characters becomes
        // its first 3 characters, then an ellipsis, then its last 13, which is 19 characters; for
        // example a 25-character serial becomes 3+3+13 characters.
        if (serialNumber.length() > 19) {
            // The field itself is overwritten, so a second call finds 19 characters or fewer and
            // leaves the value as it is.
            serialNumber = serialNumber.substring(0, 3) + "..." + serialNumber.substring(serialNumber.length() - 13);
        }

        // An MLFB longer than 24 characters becomes its first 21 characters plus an ellipsis,
        // exactly 24. This also overwrites the field.
        if (mlfb.length() > 24) {
            mlfb = mlfb.substring(0, 21) + "...";
        }
        StringWriter writer = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(writer);
        try {
            // Keys are written in the same spelling the constructor reads, so toJson output can be
            // parsed back into a DeviceInfo.
            jsonWriter.beginObject()
                    .name("SerialNumber").value(serialNumber)
                    .name("MLFB").value(mlfb)
                    .name("OperatingMode").value(String.valueOf(operatingMode))
                    .name("Voltage").value(voltage)
                    .name("RatedFrequency").value(ratedFrequency)
                    .name("Connection").value(connection)
                    .name("RatedPower").value(ratedPower)
                    .name("RatedSpeed").value(ratedSpeed)
                    .name("RatedCurrent").value(ratedCurrent)
                    .name("PowerFactor").value(powerFactor)
                    .name("NominalEfficiency").value(nominalEfficiency)
                    .name("Cal.Voltage").value(calVoltage)
                    .name("Cal.Frequency").value(calFrequency)
                    .name("Cal.Connection").value(calConnection)
                    .name("Cal.PolePairNumber").value(calPolePairNumber)
                    .name("Par.P1").value(par1)
                    .name("Par.P2").value(par2)
                    .name("Par.P3").value(par3)
                    .name("Par.P4").value(par4)
                    .name("Par.P5").value(par5)
                    .name("Par.P6").value(par6)
                    .name("Par.P7").value(par7)
                    .name("Par.P8").value(par8)
                    .endObject().close();
        } catch (IOException e) {
            // On an error the text written so far is still returned below.
            e.printStackTrace();
        }
        return writer.toString();
    }

    public String getOperatingMode() {
        return operatingMode;
    }

    public String getPar1() {
        return par1;
    }

    public String getPar2() {
        return par2;
    }

    public String getPar3() {
        return par3;
    }

    public String getPar4() {
        return par4;
    }

    public String getPar5() {
        return par5;
    }

    public String getPar6() {
        return par6;
    }

    public String getPar7() {
        return par7;
    }

    public String getPar8() {
        return par8;
    }

    public String getPowerFactor() {
        return powerFactor;
    }

    public String getRatedCurrent() {
        return ratedCurrent;
    }

    public String getRatedFrequency() {
        return ratedFrequency;
    }

    public String getRatedPower() {
        return ratedPower;
    }

    public String getRatedSpeed() {
        return ratedSpeed;
    }

    /**
     * After toJson has run, this returns the shortened form when the original was longer than 19
     * characters.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    public String getVoltage() {
        return voltage;
    }
}
