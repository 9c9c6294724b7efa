package app.motor;

import java.util.ArrayList;
import java.util.List;

import a4.a_2;
import a4.c_2;
import b4.b_2;

/**
 * Four lists from one response. The plain getters return the live lists, while the Copy variants
 * return new lists that share the same items.
 */
public class ApplicationCatalog {

    private List applications = new ArrayList<IndexedLabel>();
    private List equipmentTypes = new ArrayList<EquipmentType>();
    private List operatingModes = new ArrayList<OperatingMode>();
    private List vsdOperatingModes = new ArrayList<VsdOperatingMode>();


    /**
     * Returns null on any exception, such as a top level that is not a c_2. A missing or wrongly
     * typed section leaves its list empty. Entries that are not c_2 or fail to convert are skipped
     * silently, and order is kept.
     */
    public static ApplicationCatalog parse(String responseText) {
        try {
            ApplicationCatalog result = new ApplicationCatalog();
            b_2 jsonParser = new b_2();
            final c_2 tempMap = (c_2)jsonParser.f(responseText);

            if (tempMap.containsKey("application") && tempMap.get("application") instanceof a_2) {
                final a_2 applicationList = (a_2)tempMap.get("application");
                if(applicationList != null) {
                    for(Object obj : applicationList) {
                        if (obj instanceof c_2) {
                            final IndexedLabel application = IndexedLabel.fromMap((c_2)obj);
                            if (application != null) {
                                // Adding through the getter fills the same list that later callers
                                // receive.
                                result.getApplications().add(application);
                            }
                        }
                    }
                }
            }
            if (tempMap.containsKey("equipmentType") && tempMap.get("equipmentType") instanceof a_2) {
                final a_2 equipmentList = (a_2)tempMap.get("equipmentType");
                if(equipmentList != null) {
                    for(Object obj : equipmentList) {
                        if (obj instanceof c_2) {
                            // EquipmentType.fromMap checks key types itself. The other fromMap
                            // methods return null only when an exception is thrown.
                            final EquipmentType equipment = EquipmentType.fromMap((c_2)obj);
                            if (equipment != null) {
                                result.getEquipmentTypes().add(equipment);
                            }
                        }
                    }
                }
            }
            if (tempMap.containsKey("operatingMode") && tempMap.get("operatingMode") instanceof a_2) {
                final a_2 operatingModeList = (a_2)tempMap.get("operatingMode");
                if(operatingModeList != null) {
                    for(Object obj : operatingModeList) {
                        if (obj instanceof c_2) {
                            final OperatingMode operatingMode = OperatingMode.fromMap((c_2)obj);
                            if (operatingMode != null) {
                                result.getOperatingModes().add(operatingMode);
                            }
                        }
                    }
                }
            }
            if (tempMap.containsKey("vsdOperatingMode") && tempMap.get("vsdOperatingMode") instanceof a_2) {
                final a_2 vsdOperatingModeList = (a_2)tempMap.get("vsdOperatingMode");
                if(vsdOperatingModeList != null) {
                    for (Object obj : vsdOperatingModeList) {
                        if (obj instanceof c_2) {
                            final VsdOperatingMode vsdOperatingMode = VsdOperatingMode.fromMap((c_2)obj);
                            if (vsdOperatingMode != null) {
                                result.getVsdOperatingModes().add(vsdOperatingMode);
                            }
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List getApplications() {
        return applications;
    }

    public List getEquipmentTypes() {
        return equipmentTypes;
    }

    /**
     * The copies are shallow: changing an item through a copy also changes it in the catalog.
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
