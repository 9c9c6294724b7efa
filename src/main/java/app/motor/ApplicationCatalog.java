/*
 * Turns a catalog response into four lists: applications, equipment types, operating modes and VSD
 * operating modes. parse reads each top-level array and hands every object entry to that type's
 * converter. It adds results through the live getters, so the catalog is filled only by parse.
 * Callers then read either the live lists or independent copies. The four sections are handled the
 * same way, so a problem in one section never empties another.
 */
package app.motor;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ApplicationCatalog {

    /**
     * The fields are declared as raw Lists, so callers must cast the elements to IndexedLabel,
     * EquipmentType, OperatingMode or VsdOperatingMode.
     */
    private List applications = new ArrayList<IndexedLabel>();
    private List equipmentTypes = new ArrayList<EquipmentType>();
    private List operatingModes = new ArrayList<OperatingMode>();
    private List vsdOperatingModes = new ArrayList<VsdOperatingMode>();


    /**
     * Returns null on any exception, such as a top level that is not a JSONObject. A missing or wrongly
     * typed section leaves its list empty. Entries that are not JSONObject or fail to convert are skipped
     * silently, and order is kept.
     */
    public static ApplicationCatalog parse(String responseText) {
        try {
            ApplicationCatalog result = new ApplicationCatalog();
            JSONParser jsonParser = new JSONParser();
            final JSONObject tempMap = (JSONObject)jsonParser.parse(responseText);

            // The instanceof test also rejects a key whose value is JSON null or an object, so it
            // acts like a missing key. For example, "application":{} leaves the list empty.
            if (tempMap.containsKey("application") && tempMap.get("application") instanceof JSONArray) {
                final JSONArray applicationList = (JSONArray)tempMap.get("application");
                if(applicationList != null) {
                    for(Object obj : applicationList) {
                        if (obj instanceof JSONObject) {
                            final IndexedLabel application = IndexedLabel.fromJson((JSONObject)obj);
                            if (application != null) {
                                result.getApplications().add(application);
                            }
                        }
                    }
                }
            }
            if (tempMap.containsKey("equipmentType") && tempMap.get("equipmentType") instanceof JSONArray) {
                final JSONArray equipmentList = (JSONArray)tempMap.get("equipmentType");
                if(equipmentList != null) {
                    for(Object obj : equipmentList) {
                        if (obj instanceof JSONObject) {
                            // EquipmentType.fromMap returns null when index is not an integer or
                            // name is not a string. For example, {"index":"1","name":"Pump"} is
                            // dropped here.
                            final EquipmentType equipment = EquipmentType.fromMap((JSONObject)obj);
                            if (equipment != null) {
                                result.getEquipmentTypes().add(equipment);
                            }
                        }
                    }
                }
            }
            if (tempMap.containsKey("operatingMode") && tempMap.get("operatingMode") instanceof JSONArray) {
                final JSONArray operatingModeList = (JSONArray)tempMap.get("operatingMode");
                if(operatingModeList != null) {
                    for(Object obj : operatingModeList) {
                        if (obj instanceof JSONObject) {
                            // OperatingMode.fromMap returns null on a missing or non-integer
                            // index. A missing name still yields an entry, whose name is null.
                            final OperatingMode operatingMode = OperatingMode.fromMap((JSONObject)obj);
                            if (operatingMode != null) {
                                result.getOperatingModes().add(operatingMode);
                            }
                        }
                    }
                }
            }
            if (tempMap.containsKey("vsdOperatingMode") && tempMap.get("vsdOperatingMode") instanceof JSONArray) {
                final JSONArray vsdOperatingModeList = (JSONArray)tempMap.get("vsdOperatingMode");
                if(vsdOperatingModeList != null) {
                    for (Object obj : vsdOperatingModeList) {
                        if (obj instanceof JSONObject) {
                            final VsdOperatingMode vsdOperatingMode = VsdOperatingMode.fromMap((JSONObject)obj);
                            if (vsdOperatingMode != null) {
                                result.getVsdOperatingModes().add(vsdOperatingMode);
                            }
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            // Any exception, including a cast of a non-object top level, ends up here, and the
            // method then falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the live list. parse adds to the catalog through it, and anything a caller adds or
     * removes here changes the catalog itself.
     */
    public List getApplications() {
        return applications;
    }

    public List getEquipmentTypes() {
        return equipmentTypes;
    }

    /**
     * The ArrayList copy constructor makes a new list that holds the same element objects. Sorting
     * or removing items in the copy leaves the catalog unchanged, but changing an element changes
     * it in both lists.
     */
    public List getApplicationsCopy() {
        return new ArrayList<IndexedLabel>(applications);
    }

    public List getEquipmentTypesCopy() {
        return new ArrayList<EquipmentType>(equipmentTypes);
    }

    public List getOperatingModesCopy() {
        return new ArrayList<OperatingMode>(operatingModes);
    }

    public List getVsdOperatingModesCopy() {
        return new ArrayList<VsdOperatingMode>(vsdOperatingModes);
    }

    public List getOperatingModes() {
        return operatingModes;
    }

    public List getVsdOperatingModes() {
        return vsdOperatingModes;
    }
    
}
