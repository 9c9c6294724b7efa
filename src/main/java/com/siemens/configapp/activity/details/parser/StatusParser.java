package com.siemens.configapp.activity.details.parser;

import android.content.Context;

import com.siemens.configapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import regulatory.CountryCode;

/**
 * The box's system configuration, the answer to getSyCfg. The box time (systime) is read as
 * seconds since 1970 and shown in the phone's time zone; other text is shown as sent. The country
 * code is sent as the packed number of a CountryCode.
 */
public class StatusParser extends GroupParser {

    private Date getSystemTime() {
        try {
            return new Date(Long.parseLong(get("systime")) * 1000L);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getTime() {
        Date time = getSystemTime();
        return time != null ? new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(time) : get("systime");
    }

    public String getDate() {
        Date time = getSystemTime();
        return time != null ? new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(time) : "";
    }

    public String getTimezone() {
        return get("timezone");
    }

    public String getBleName() {
        return get("blename");
    }

    public String getNtpServer() {
        return get("ntpserver");
    }

    public String getRawCountryCode() {
        return get("countrycode");
    }

    /**
     * The two-letter code of the box's country; empty while the box has none ("0"), and the sent
     * text when it is no known packed code.
     */
    public String getCountryCode() {
        String raw = getRawCountryCode();
        try {
            int packed = Integer.parseInt(raw);
            if (packed == 0) {
                return "";
            }
            CountryCode code = CountryCode.fromPackedCode(packed);
            return code != null ? code.getCode() : raw;
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    public String getPosX() {
        return get("posx");
    }

    public String getPosY() {
        return get("posy");
    }

    public String getOperatingHours(Context context) {
        String hours = get("operatinghours");
        return hours != null ? context.getString(R.string.details_operating_hours, hours) : null;
    }

    public String getBatteryLevel() {
        return get("battlevel");
    }

    public String getFwVersion() {
        return get("fwvers");
    }

    /**
     * Whether the box may use Wi-Fi: only with a country set, as the box scans for networks only
     * then. "0" (no country) means no Wi-Fi.
     */
    public String getWifiStatus() {
        return getRawCountryCode();
    }
}
