/*
 * Commands the app sends to the device; each pairs an eight-character wire name with whether it is
 * a notify or a data-read command.
 */
package com.siemens.lib_ble_v2;

public enum BleCommand {

    /**
     * Wire names can differ from constant names in case: GetLogin sends "getLogin" and nextLogs
     * sends "NEXTLOGS", so callers must use getName rather than name().
     */
    GetLogin("getLogin", CommandType.NOTIFY),
    StartSyn("StartSyn", CommandType.NOTIFY),
    DoReboot("DoReboot", CommandType.NOTIFY),
    FacResPW("FacResPW", CommandType.NOTIFY),
    FacResDF("FacResDF", CommandType.NOTIFY),
    LEDBlink("LEDBlink", CommandType.NOTIFY),
    BattRepl("BattRepl", CommandType.NOTIFY),
    OFFBOARD("OFFBOARD", CommandType.NOTIFY),
    DoSecure("DoSecure", CommandType.NOTIFY),

    get10Log("get10Log", CommandType.DATA_READ),
    get10Pen("get10Pen", CommandType.DATA_READ),
    nextLogs("NEXTLOGS", CommandType.DATA_READ),
    nextpens("NEXTPENS", CommandType.DATA_READ),
    getSenso("getSenso", CommandType.DATA_READ),
    getEnSet("getEnSet", CommandType.DATA_READ),
    getWfCfg("getWfCfg", CommandType.DATA_READ),
    getSeCfg("getSeCfg", CommandType.DATA_READ),
    getUsCfg("getUsCfg", CommandType.DATA_READ),
    getUpdat("getUpdat", CommandType.DATA_READ),
    getSyCfg("getSyCfg", CommandType.DATA_READ),
    getFaSet("getFaSet", CommandType.DATA_READ),
    getVisWf("getVisWf", CommandType.DATA_READ),
    On_Board("On_Board", CommandType.DATA_READ);

    private String commandName;
    private CommandType kind;

    BleCommand(String commandName, CommandType kind) {
        this.commandName = commandName;
        this.kind = kind;
    }

    /**
     * Also used as a JSON key, for example getVisWf when parsing visible Wi-Fi lists.
     */
    public String getName() {
        return commandName;
    }
}
