/*
 * Builds asset records from two JSON shapes and holds them as mutable beans. parseAssetList reads
 * a top-level array of flat asset objects through parseAsset and keeps only those that pass
 * isPlausible. parseInstanceList reads an "Instances" array through parseInstance, which takes
 * most values from a list of name/value variables and keeps every object element. Unset values
 * carry defaults: empty strings, -1 for the two indexes and the two speeds, and false for generic
 * vibration monitoring. Setters and getters only store and return fields, except getCountry and
 * getStreetAddress, which turn null into an empty string.
 */
package app.motor;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Asset
{


    private static final String TAG = "b";

   

    /**
     * String fields start empty, but parseAsset passes the raw lookup result to each setter, so a
     * missing key stores null in place of the empty default.
     */
    private String agentAssetId = "";
    private String dataAssetId = "";
    private String assetName = "";
    private String description = "";
    private String agentSerialNumber = "";
    private String serialNumber = "";
    private String mlfb = "";
    private String country = "";
    private String region = "";
    private String locality = "";
    private String streetAddress = "";
    private String postalCode = "";
    private String latitude = "";
    private String longitude = "";
    private String application = "";
    private String equipmentType = "";
    /**
     * In parseAsset this flag decides whether equipmentType is read at all, and toString prints
     * equipmentType only when the flag is true.
     */
    private boolean genericVibrationMonitoring = false;


    

    /**
     * -1 marks an index that was not supplied, and isPlausible rejects an asset while either index
     * is still -1.
     */
    private int operatingModeIndex = -1;
    private int electricalDataIndex = -1;
    /**
     * -1 marks an unknown speed, and AssetReplacement.toJson writes JSON null for a speed equal to
     * -1.0; only parseInstance ever sets these two fields.
     */
    private double speed = -1;
    private double speedOut = -1;

    /**
     * Maps one flat asset object to an Asset field by field without validating it, since
     * parseAssetList filters the result through isPlausible. JSONParser yields whole numbers as
     * Long, so each index is cast to Long and narrowed with intValue, with -1 when the key is
     * absent; an index of any other JSON type throws ClassCastException.
     */
    private static Asset parseAsset(JSONObject jsonObject)
    {
        Asset asset = new Asset();
        asset.setAgentAssetId((String)jsonObject.get("agentAssetId"));
        asset.setDataAssetId((String)jsonObject.get("dataAssetId"));
        asset.setAssetName((String)jsonObject.get("assetName"));
        asset.setDescription((String)jsonObject.get("description"));
        asset.setAgentSerialNumber((String)jsonObject.get("agentSerialNumber"));
        asset.setSerialNumber((String)jsonObject.get("serialNumber"));
        asset.setMlfb((String)jsonObject.get("mlfb"));
        asset.setApplication((String)jsonObject.get("aplication"));
        asset.setOperatingModeIndex((((Long)jsonObject.get("operatingModeIndex")) == null) ? -1 : ((Long)jsonObject.get("operatingModeIndex")).intValue());
        asset.setElectricalDataIndex((((Long)jsonObject.get("electricalDataIndex")) == null) ? -1 : ((Long)jsonObject.get("electricalDataIndex")).intValue());


        // The location sub-object is optional; without it the address fields, latitude and
        // longitude keep their empty-string defaults.
        JSONObject locationObject = (JSONObject)jsonObject.get("location");
        if(locationObject != null) {
            asset.setCountry((String)locationObject.get("country"));
            asset.setRegion((String)locationObject.get("region"));
            asset.setLocality((String)locationObject.get("locality"));
            asset.setStreetAddress((String)locationObject.get("streetAddress"));
            asset.setPostalCode((String)locationObject.get("postalCode"));
        }



        // Casting null to Boolean succeeds, but unboxing it for the boolean setter throws
        // NullPointerException, and that is how a missing key reaches the false branch.
        try {

            asset.setGenericVibrationMonitoring(((Boolean)jsonObject.get("genericVibrationMonitoring")));
        }
        catch(NullPointerException e)
        {
            // property does not exist, treat as false

            asset.setGenericVibrationMonitoring(false);
        }

        // the equipment type only applies to generic vibration monitoring
        if(asset.isGenericVibrationMonitoring())
        {
            // This read must come after the try block because it depends on the flag set there;
            // for any other asset equipmentType stays empty.
            asset.setEquipmentType((String)jsonObject.get("equipmentType"));
        }


        // A coordinate may arrive as Double (48.5 gives "48.5") or as Long when the JSON number
        // has no fraction (48 gives "48"); any other type, such as a quoted string, leaves the
        // field empty.
        if(locationObject != null) {
            if(locationObject.get("latitude") instanceof Double)
            {
                Double latitude = (Double) locationObject.get("latitude");
                asset.setLatitude(String.valueOf(latitude));
            }
            else if(locationObject.get("latitude") instanceof Long) {
                Long longlatitude = (Long) locationObject.get("latitude");
                asset.setLatitude(String.valueOf(longlatitude));
            }

            if(locationObject.get("longitude") instanceof Double)
            {
                Double longitude = (Double) locationObject.get("longitude");
                asset.setLongitude(String.valueOf(longitude));
            }
            else if(locationObject.get("longitude") instanceof Long) {
                Long longlongitude = (Long) locationObject.get("longitude");
                asset.setLongitude(String.valueOf(longlongitude));
            }
        }

        return asset;
    }

    /**
     * Expects a top-level array. Non-object elements are skipped and implausible assets are
     * dropped. A parse error is printed and gives an empty list. A ClassCastException from
     * the casts is not caught.
     */
    public static List<Asset> parseAssetList(String json)
    {
        List<Asset> assetList = new ArrayList<>();
        JSONParser parser = new JSONParser();
        try
        {
            JSONArray assets = (JSONArray)parser.parse(json);
            for(Object o : assets)
            {
                if(o instanceof JSONObject)
                {
                    Asset asset = parseAsset((JSONObject)o);
                    // One missing required field discards the whole element; isPlausible defines
                    // which fields are required.
                    if(asset.isPlausible())
                    {
                        assetList.add(asset);
                    }
                    else
                    {
                        new StringBuilder().append("asset not plausible: ").append(asset.getAssetName());
                    }
                }
            }
        }
        catch(ParseException e)
        {
            e.printStackTrace();
        }
        return assetList;
    }

    /**
     * Unlike parseAsset, each value is set only when its key is present and non-null, so absent
     * data keeps the field defaults. dataAssetId and operatingModeIndex are never set here and
     * stay empty and -1. The agent asset id comes from "assetId" and the name from "name".
     */
    public static Asset parseInstance(JSONObject jsonObject)
    {
        new StringBuilder().append("parsing following Instance: ").append(jsonObject.toJSONString());

        Asset asset = new Asset();

      
        if(jsonObject.containsKey("assetId") && jsonObject.get("assetId") != null)
        {
            asset.setAgentAssetId((String)jsonObject.get("assetId"));
        }
        

        
        // Each location key is checked on its own, so a partial location updates only the fields
        // it contains.
        if(jsonObject.containsKey("location") && jsonObject.get("location") != null) {
            JSONObject locationObject = (JSONObject)jsonObject.get("location");
            if(locationObject.containsKey("country") && locationObject.get("country") != null) {
                asset.setCountry((String)locationObject.get("country"));
            }
            if(locationObject.containsKey("region") && locationObject.get("region") != null) {
                asset.setRegion((String)locationObject.get("region"));
            }
            if(locationObject.containsKey("locality") && locationObject.get("locality") != null) {
                asset.setLocality((String)locationObject.get("locality"));
            }
            if(locationObject.containsKey("streetAddress") && locationObject.get("streetAddress") != null) {
                asset.setStreetAddress((String)locationObject.get("streetAddress"));
            }
            if(locationObject.containsKey("postalCode") && locationObject.get("postalCode") != null) {
                asset.setPostalCode((String)locationObject.get("postalCode"));
            }

            if(locationObject.containsKey("longitude") && locationObject.get("longitude") != null) {
                // toString accepts a coordinate of any JSON type: a number becomes its decimal
                // text and a string is kept as given.
                asset.setLongitude(locationObject.get("longitude").toString());
            }
            if(locationObject.containsKey("latitude") && locationObject.get("latitude") != null) {
                asset.setLatitude(locationObject.get("latitude").toString());
            }

        }
        
        

    
        if(jsonObject.containsKey("description") && jsonObject.get("description") != null) {
            asset.setDescription((String)jsonObject.get("description"));
        }

      
        if(jsonObject.containsKey("name") && jsonObject.get("name") != null) {
            asset.setAssetName((String)jsonObject.get("name"));
        }

       
        // Each variable is a name/value pair. Non-object elements, pairs with a missing or null
        // name or value, and unrecognised names are ignored, and a later pair with the same name
        // overwrites an earlier one.
        if(jsonObject.containsKey("variables") && jsonObject.get("variables") != null) {
            JSONArray variablesJArray = (JSONArray)jsonObject.get("variables");
            for(Object o  :  variablesJArray)
            {
             
                if (o instanceof JSONObject) {
                    JSONObject variableObject = (JSONObject) o;
                    
                    if(variableObject.containsKey("name") && variableObject.get("name") != null && variableObject.containsKey("value") && variableObject.get("value") != null) {
                       
                        // Switching on the name needs it to be a String, and most cases also cast
                        // the value to String. So a numeric value for, say, SerialNumber throws
                        // ClassCastException, which parseInstanceList does not catch.
                        switch((String)variableObject.get("name")) {
                            case "AgentSerialNumber":
                                asset.setAgentSerialNumber((String)variableObject.get("value"));
                                break;
                            case "SerialNumber":
                                asset.setSerialNumber((String)variableObject.get("value"));
                                break;
                            case "ManufacturerProductNumber":
                                asset.setMlfb((String)variableObject.get("value"));
                                break;
                            case "EquipmentType":
                                asset.setEquipmentType((String)variableObject.get("value"));
                                break;
                            case "GenericVibrationMonitoring":
                                // Only the exact text "true" sets the flag, so "TRUE" gives false,
                                // and a JSON boolean value fails the String cast.
                                asset.setGenericVibrationMonitoring(((String)variableObject.get("value")).equals("true"));
                                break;
                            case "Application":
                                asset.setApplication((String)variableObject.get("value"));
                                break;
                            case "ElectricalDataIndex":
                                // The value must be an integer string such as "3"; text like "3.0"
                                // makes Integer.parseInt throw NumberFormatException, which is not
                                // caught.
                                asset.setElectricalDataIndex(Integer.parseInt((String)variableObject.get("value")));
                                break;
                            case "Speed":
                                // Casts to Number, so a whole number parsed as Long and a
                                // fractional number parsed as Double are both accepted.
                                asset.setSpeed(((Number)variableObject.get("value")).doubleValue());
                                break;
                            case "SpeedOut":
                                asset.setSpeedOut(((Number)variableObject.get("value")).doubleValue());
                                break;
                        }
                    }
                }
            }
        }
        
             
        return asset;
    }


    /**
     * Expects an object holding an "Instances" array. If that key is missing, the loop throws a
     * NullPointerException, which is not caught. Only ParseException errors are caught, and they
     * give an empty list. isPlausible is not applied.
     */
    public static List<Asset> parseInstanceList(String json)
    {
        List<Asset> assetList = new ArrayList<>();
        JSONParser parser = new JSONParser();

        try
        {
            JSONObject assets = (JSONObject) parser.parse(json);
            JSONArray assetsInstance = (JSONArray) assets.get("Instances");
            for(Object o : assetsInstance)
            {
                if(o instanceof JSONObject)
                {
                    Asset asset = parseInstance((JSONObject)o);
                    asset.toString();
                    assetList.add(asset);
                }
            }
        }
        catch(ParseException e)
        {
            e.printStackTrace();
        }

     

        return assetList;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public void setDataAssetId(String dataAssetId)
    {
        this.dataAssetId = dataAssetId;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setElectricalDataIndex(int electricalDataIndex)
    {

        this.electricalDataIndex = electricalDataIndex;
    }

    public void setEquipmentType(String equipmentType)
    {
        this.equipmentType = equipmentType;
    }


    public void setGenericVibrationMonitoring(boolean genericVibrationMonitoring)
    {
        this.genericVibrationMonitoring = genericVibrationMonitoring;
    }

  
    public void setLatitude(String latitude)
    {

        this.latitude = latitude;
    }

    public void setLocality(String locality)
    {
        this.locality = locality;
    }

    public void setLongitude(String longitude)
    {
        this.longitude = longitude;
    }

    public void setMlfb(String mlfb)
    {
        this.mlfb = mlfb;
    }

    public void setOperatingModeIndex(int operatingModeIndex)
    {
        this.operatingModeIndex = operatingModeIndex;
    }

 
    public void setPostalCode(String postalCode)
    {
        this.postalCode = postalCode;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    public void setSpeedOut(double speedOut)
    {
        this.speedOut = speedOut;
    }

   
    public void setStreetAddress(String streetAddress)
    {
        this.streetAddress = streetAddress;
    }


   
    

    public String getAgentAssetId()
    {
        return agentAssetId;
    }

  


    public String getAgentSerialNumber()
    {
        return agentSerialNumber;
    }

    public String getApplication()
    {
        return application;
    }

    public String getAssetName()
    {
        return assetName;
    }

    /**
     * parseAsset stores null here when the location object lacks "country"; callers get an empty
     * string instead.
     */
    public String getCountry()
    {
        return country == null ? "" : country;
    }

    public String getDescription()
    {
        return description;
    }

    public int getElectricalDataIndex()
    {
        return electricalDataIndex;
    }

    public String getEquipmentType()
    {
        return equipmentType;
    }



    public String getLatitude()
    {
        return latitude;
    }

    public String getLongitude()
    {
        return longitude;
    }

    public String getMlfb()
    {
        return mlfb;
    }

    public int getOperatingModeIndex()
    {
        return operatingModeIndex;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public double getSpeed()
    {
        return speed;
    }

    public double getSpeedOut()
    {
        return speedOut;
    }

    public String getStreetAddress()
    {
        // Same null-to-empty mapping as getCountry, for a location without "streetAddress".
        return streetAddress == null ? "" : streetAddress;
    }

   

    public boolean isGenericVibrationMonitoring()
    {
        return genericVibrationMonitoring;
    }

   

    /**
     * Requires both indexes to differ from -1 and four identifiers to be non-null and non-empty;
     * name, address and coordinates are not checked. For example, an object without
     * "electricalDataIndex" gets -1 from parseAsset and is rejected even if every string is
     * filled, while any other negative index passes.
     */
    public boolean isPlausible()
    {
        if(operatingModeIndex == -1 || electricalDataIndex == -1) return false;
        if(agentAssetId == null || agentAssetId.isEmpty()) return false;
        if(dataAssetId == null || dataAssetId.isEmpty()) return false;
        if(serialNumber == null || serialNumber.isEmpty()) return false;
        if(mlfb == null || mlfb.isEmpty()) return false;
        return true;
    }


    /**
     * Fields are appended as stored, so a null field prints as "null", and the two speeds are left
     * out.
     */
    @Override
    public String toString()
    {

        StringBuilder builder = new StringBuilder();
        builder.append("Asset:\n");
        builder.append("Name: ").append(assetName).append("\n");
        builder.append("Agent ID: ").append(agentAssetId).append("\n");
        builder.append("Data ID: ").append(dataAssetId).append("\n");
        builder.append("Description: ").append(description).append("\n");
        builder.append("Agent Serial: ").append(agentSerialNumber).append("\n");
        builder.append("Serial Number: ").append(serialNumber).append("\n");
        builder.append("MLFB: ").append(mlfb).append("\n");
        builder.append("Country: ").append(country).append("\n");
        builder.append("Region: ").append(region).append("\n");
        builder.append("Locality: ").append(locality).append("\n");
        builder.append("Street Address: ").append(streetAddress).append("\n");
        builder.append("Postal Code: ").append(postalCode).append("\n");
        builder.append("Longitude: ").append(longitude).append("\n");
        builder.append("Latitude: ").append(latitude).append("\n");
        builder.append("Application: ").append(application).append("\n");

        builder.append("Operating Mode Index: ").append(operatingModeIndex).append("\n");
        builder.append("Electrical Data Index: ").append(electricalDataIndex).append("\n");
        builder.append("Is GVS?: ").append(genericVibrationMonitoring).append("\n");
        if(genericVibrationMonitoring) builder.append("Equipment Type: ").append(equipmentType).append("\n");


        return builder.toString();
    }


    public void setAgentAssetId(String agentAssetId)
    {
        this.agentAssetId = agentAssetId;
    }

   

    public void setAgentSerialNumber(String agentSerialNumber)
    {
        this.agentSerialNumber = agentSerialNumber;
    }

    public void setApplication(String application)
    {
        this.application = application;
    }

    public void setAssetName(String assetName)
    {
        this.assetName = assetName;
    }



}
