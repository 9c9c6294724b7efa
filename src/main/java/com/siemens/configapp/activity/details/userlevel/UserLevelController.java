package com.siemens.configapp.activity.details.userlevel;

/**
 * Holds the user level of the logged-in box user and whether the data that goes with it has been
 * read: the device information (DeviceInfoCommand) and the list of functions the box offers
 * (FunctionListCommand). Level 0 means no user is logged in.
 */
public class UserLevelController {

    private int userLevel = 0;
    private String deviceInfo = null;
    private boolean functionsLoaded = false;

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    /**
     * The device information as the box sent it, e.g. {"getFaSet":{...}}.
     */
    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setFunctionsLoaded(boolean functionsLoaded) {
        this.functionsLoaded = functionsLoaded;
    }

    /**
     * True once both the device information and the function list are known.
     */
    public boolean isInitialized() {
        return deviceInfo != null && functionsLoaded;
    }
}
