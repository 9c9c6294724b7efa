package com.siemens.configapp.activity.details.parser;

/**
 * The box's user data, the answer to getUsCfg.
 */
public class UserSettingsParser extends GroupParser {

    public String getUserName() {
        return get("user");
    }
}
