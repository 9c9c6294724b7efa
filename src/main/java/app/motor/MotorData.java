/*
 * Holds one motor's nameplate record and converts it between JSON text and Java fields. The JSON
 * constructor parses a document with generalData, mechanicalData, electricalData, cal, par and
 * galrinoData sections into fields and keeps the parsed tree as rawData. The two-argument
 * constructor and createDefault instead start from empty Quantity objects for manual entry.
 * Callers then edit fields through setters, choose one electrical point and an operating mode, and
 * export with toJson (general, mechanical, electrical and load data), toSelectedJson (a flat
 * record of the chosen point plus parameters and calibration) or toDataSheet (one labelled option
 * per electrical point). Quantity, ElectricalPoint and LoadPoint are nested value holders that
 * each render themselves as JSON maps.
 */
package app.motor;

import app.network.MapValues;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MotorData implements Serializable {

    private final String className = this.getClass().getSimpleName();

    //general data
    private String manufacturerProductDesignation;
    private String serialNumber;
    private String manufacturerProductNumber;
    private String manufacturerName;
    private Quantity ambientTemperatureMax;
    private Quantity ambientTemperatureMin;
    private String standards;
    private String motorTypeNumber;
    private String countryOfOrigin;
    /**
     * Raw list: parseJson fills it only with Strings, and toJson casts every element to String, so
     * anything else added would fail on export. It stays the initial empty list when the JSON has
     * no optionCodes array.
     */
    private ArrayList optionCodes = new ArrayList();
    private String motorVersion;

    //data
    private JSONObject rawData;


    //galrino data
    private String tenantName;

    /**
     * Set only by parseJson; when false, parseJson also reads plausibilityErrors and recoverable,
     * and isPlausible combines it with recoverable.
     */
    private boolean passedPlausibilityCheck;
    private boolean isTemplate;
    private boolean recoverable;
    private String plausibilityErrors;

    //mechanical data
    private String frameSize;
    private Quantity shaftHeight;
    private String typeOfMounting;
    private String degreeOfProtection;
    private String thermalClass;
    private String bearingDE;
    private String bearingNDE;
    private String typeOfGrease;
    private Quantity amountOfGreaseDE;
    private Quantity amountOfGreaseNDE;
    private Quantity relubricationInterval;
    private Quantity totalWeight;
    private String coolingMethod;
    /**
     * Zero stands for unset here: toJson leaves serviceFactor out when it is exactly 0.
     */
    private double serviceFactor;

    //electrical data
    private ArrayList<ElectricalPoint> electricalData = new ArrayList<>();
    /**
     * -1 means no point chosen; otherwise a position in electricalData, which toSelectedJson
     * reads.
     */
    private int selectedElectricalIndex = -1;
    /**
     * -1 means no mode chosen; toSelectedJson writes it one-based, so 0 is exported as "1".
     */
    private int selectedOperatingMode = -1;

    //load data
    private ArrayList<LoadPoint> loadData = new ArrayList<>();

    //calibration params
    private Quantity calibrationFrequency;
    private Quantity calibrationConnection;
    private Quantity calibrationVoltage;

    /**
     * Read from the cal section with the three calibration fields above, and exported only by
     * toSelectedJson and toString.
     */
    private Quantity polePairNumber;

    //par
    private double[] parameters = new double[8];

    /**
     * Written into the toJson output; parseJson does not read it, so it stays false unless
     * setCheckAdditionalPlausibility is called.
     */
    private boolean checkAdditionalPlausibility;

    /**
     * If parseJson throws a ParseException, the constructor throws an IllegalArgumentException
     * carrying it, so no partly filled object is returned.
     */
    public MotorData(String json) {
        try {
            // Field initializers have already run at this point, so optionCodes, electricalData,
            // loadData and the eight-slot parameters array exist before parseJson fills them.
            parseJson(json);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Starts an empty record: every Quantity field gets an empty value and unit, so toString and
     * toSelectedJson can read .value without null checks. rawData stays null and both plausibility
     * flags stay false.
     */
    public MotorData(String serialNumber, String ProductNumber) {
        this.manufacturerProductNumber = ProductNumber;
        this.serialNumber = serialNumber;
        calibrationFrequency = new Quantity();
        calibrationConnection = new Quantity();
        calibrationVoltage = new Quantity();
        ambientTemperatureMax = new Quantity();
        ambientTemperatureMin = new Quantity();
        shaftHeight = new Quantity();
        totalWeight = new Quantity();
        relubricationInterval = new Quantity();
        amountOfGreaseNDE = new Quantity();
        amountOfGreaseDE = new Quantity();
        polePairNumber = new Quantity();
        electricalData = new ArrayList<ElectricalPoint>();
        loadData = new ArrayList<LoadPoint>();
    }

    /**
     * Copies each known key into the fields, section by section. Every Quantity goes through
     * readQuantity, which returns an empty Quantity when the section map is null or lacks the key,
     * so after parsing no Quantity field is null.
     */
    private void parseJson(String jsonString) throws ParseException {

        JSONParser jsonParser = new JSONParser();
        // The cast requires a JSON object at the top level; a top-level array or scalar fails here
        // with ClassCastException, which the constructor does not catch.
        JSONObject jsonMap = (JSONObject) jsonParser.parse(jsonString);
        // Kept as the live parsed tree, which setSerialNumber later edits in place.
        rawData = jsonMap;
        JSONObject generalData = MapValues.getMap(jsonMap, "generalData");
        JSONObject mechanicalData = MapValues.getMap(jsonMap, "mechanicalData");
        AbstractCollection electricalArray = MapValues.getArray(jsonMap, "electricalData");
        JSONObject galrinoData = MapValues.getMap(jsonMap, "galrinoData");
        JSONObject par = MapValues.getMap(jsonMap, "par");
        JSONObject cal = MapValues.getMap(jsonMap, "cal");
        isTemplate = MapValues.getBoolean(jsonMap, "isTemplate");
        passedPlausibilityCheck = MapValues.getBoolean(jsonMap, "passedPlausibilityCheck");
        // The error text and the recoverable flag are read only when the check failed; otherwise
        // they keep their defaults, null and false.
        if (!passedPlausibilityCheck) {
            plausibilityErrors = MapValues.getString(jsonMap, "plasubilityErrors");
            recoverable = MapValues.getBoolean(jsonMap, "recoverable");
        }

        serialNumber = MapValues.getString(generalData, "serialNumber");
        manufacturerProductNumber = MapValues.getString(generalData, "manufacturerProductNumber");
        motorVersion = MapValues.getString(generalData, "version");
        manufacturerName = MapValues.getString(generalData, "manufacturerName");
        manufacturerProductDesignation = MapValues.getString(generalData, "manufacturerProductDesignation");
        motorTypeNumber = MapValues.getString(generalData, "motorTypeNumber");
        standards = MapValues.getString(generalData, "standards");
        // Key spellings such as countryofOrigin here and typeofMounting below match the keys
        // toJson writes, so those fields read back after a toJson round trip.
        countryOfOrigin = MapValues.getString(generalData, "countryofOrigin");


        ambientTemperatureMin = readQuantity(generalData, "ambientTemperatureMin");
        ambientTemperatureMax = readQuantity(generalData, "ambientTemperatureMax");


        // When the array is present it replaces the initial list; each element is cast to String,
        // so a numeric or object element throws ClassCastException.
        AbstractCollection optionCodes1 = MapValues.getArray(generalData, "optionCodes");
        if (optionCodes1 != null) {
            optionCodes = new ArrayList();
            for(Object ob: optionCodes1){
                optionCodes.add((String) ob);
            }
        }

        frameSize = MapValues.getString(mechanicalData, "frameSize");
        shaftHeight = readQuantity(mechanicalData, "shaftHeight");
        typeOfMounting = MapValues.getString(mechanicalData, "typeofMounting");
        degreeOfProtection = MapValues.getString(mechanicalData, "degreeofProtection");
        thermalClass = MapValues.getString(mechanicalData, "thermalClass");
        bearingDE = MapValues.getString(mechanicalData, "bearingDE");
        bearingNDE = MapValues.getString(mechanicalData, "bearingNDE");
        typeOfGrease = MapValues.getString(mechanicalData, "typeofGrease");
        coolingMethod = MapValues.getString(mechanicalData, "coolingMethod");
        serviceFactor = MapValues.getDouble(mechanicalData, "serviceFactor");
        shaftHeight = readQuantity(mechanicalData, "shaftHeight");
        totalWeight = readQuantity(mechanicalData, "totalWeight");
        relubricationInterval = readQuantity(mechanicalData, "relubricationInterval");
        amountOfGreaseDE = readQuantity(mechanicalData, "amountofGreaseDE");
        amountOfGreaseNDE = readQuantity(mechanicalData, "amountofGreaseNDE");


        // Points are appended in array order, so position decides the index used by
        // selectedElectricalIndex and toDataSheet. Each element must be a JSON object; a null
        // element is skipped and shifts later indices down, so [A, null, B] puts A at 0 and B at
        // 1.
        if (electricalArray != null) {
            ElectricalPoint electrical;
            for(Object op: electricalArray) {
                electrical = new ElectricalPoint();
                JSONObject electricMap = (JSONObject) op;
                if (electricMap == null) {
                    continue;
                }


                electrical.connection = MapValues.getString(electricMap, "connection");
                electrical.powerFactor = MapValues.getDouble(electricMap, "powerFactor");
                // numberofPoles is read here and printed by toString, but ElectricalPoint.toMap
                // does not write it.
                electrical.numberOfPoles = MapValues.getInteger(electricMap, "numberofPoles");
                electrical.voltage = readQuantity(electricMap, "voltage");
                electrical.frequency = readQuantity(electricMap, "frequency");
                electrical.outputPower = readQuantity(electricMap, "outputPower");
                electrical.current = readQuantity(electricMap, "current");
                electrical.speed = readQuantity(electricMap, "speed");
                electrical.efficiency = readQuantity(electricMap, "efficiency");
                electricalData.add(electrical);


            }
        }
        // The cal section has its own key names for pole pair number, frequency, connection and
        // voltage; a missing cal section leaves all four as empty Quantities.
        polePairNumber = readQuantity(cal, "polpaarzahl");
        calibrationFrequency = readQuantity(cal, "frequenz");
        calibrationConnection = readQuantity(cal, "schaltung");
        calibrationVoltage = readQuantity(cal, "spannung");

        // Keys p1 to p8 fill parameters[0] to parameters[7]; for example "p3" lands in
        // parameters[2].
        for (int i = 0; i < 8; i++) {
            parameters[i] = MapValues.getDouble(par, "p" + (i + 1));
        }
        tenantName = MapValues.getString(galrinoData, "tenantName");
    }

    // reads a {"value": ..., "unit": ...} entry; missing parts stay empty
    private Quantity readQuantity(JSONObject map, String key) {
        Quantity quantity = new Quantity();
        if (map != null && map.containsKey(key) && map.get(key) != null) {
            // The entry must be a JSON object, and value and unit must be JSON strings:
            // json-simple parses a bare 400 as a Long, and the String cast then throws
            // ClassCastException.
            JSONObject quantityMap = (JSONObject) map.get(key);
            if (quantityMap != null && quantityMap.containsKey("value") && quantityMap.get("value") != null) {
                quantity.value = (String) quantityMap.get("value");
            }
            if (quantityMap != null && quantityMap.containsKey("unit") && quantityMap.get("unit") != null) {
                quantity.unit = (String) quantityMap.get("unit");
            }
        }
        return quantity;
    }

    /**
     * A value and unit pair kept as unparsed text; ElectricalPoint.isValid converts values with
     * Double.parseDouble when it checks ranges.
     */
    public static class Quantity implements Serializable {
        public String value;
        public String unit;

        /**
         * Empty strings rather than nulls, so concatenation and isEmpty calls work on a fresh
         * instance.
         */
        public Quantity() {
            value = "";
            unit = "";
        }

        public String getUnit() {
            return unit;
        }

        public String getValue() {
            return value;
        }

        /**
         * Accepts nulls, which isEmpty2 and toString both handle.
         */
        public Quantity(String value, String unit) {
            this.value = value;
            this.unit = unit;
        }

        /**
         * Produces the value/unit shape readQuantity reads, so a Quantity with non-null parts
         * reads back unchanged.
         */
        public JSONObject toMap() {
            JSONObject result = new JSONObject();
            result.put("value", value);
            result.put("unit", unit);
            return result;
        }

        /**
         * True when either part is null or empty, so a value without a unit counts as empty: new
         * Quantity("315", "") returns true and toJson drops it.
         */
        public boolean isEmpty2() {
            if (value == null || unit == null || value.isEmpty() || unit.isEmpty()) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString(){
            if(value == null){
                return "null";
            }else if(unit == null){
                return value;
            }
            return value +" " +unit;
        }
    }

    /**
     * One load point, named by its loadPoint string, with optional current, efficiency, speed and
     * power factor; MotorData keeps these in loadData and exports them through toMap.
     */
    public static class LoadPoint implements Serializable {

        private static final String TAG = "i$a";

        private String loadPoint;
        private Quantity current;
        private Quantity efficiency;
        private Quantity speed;
        private double powerFactor;

        public LoadPoint(String loadPoint) {
            this.loadPoint = loadPoint;
            new StringBuilder().append("LoadDataObject(").append(loadPoint).append(")");
        }

        /**
         * Leaves loadPoint null; set it before isEmptyPoint, which calls equals on it and would
         * throw NullPointerException.
         */
        public LoadPoint(){

        }

        public Quantity getCurrent() {
            return current;
        }

        public Quantity getEfficiency() {
            return efficiency;
        }

        /**
         * Only loadPoint is always written; null quantities are left out and a power factor of
         * exactly 0 counts as unset.
         */
        public JSONObject toMap() {
            JSONObject result = new JSONObject();
            result.put("loadPoint", loadPoint);
            if (current != null) {
                result.put("current", current.toMap());
            }
            if (efficiency != null) {
                result.put("efficiency", efficiency.toMap());
            }
            if (speed != null) {
                result.put("speed", speed.toMap());
            }
            if (powerFactor != 0) {
                result.put("powerFactor", powerFactor);
            }
            return result;
        }

        public String getLoadPoint() {
            return loadPoint;
        }

        public double getPowerFactor() {
            return powerFactor;
        }

        public Quantity getSpeed() {
            return speed;
        }


        /**
         * A point named "noload" is judged by its current alone; any other name is empty only when
         * current, efficiency and speed are all null or blank and powerFactor is 0. So a "noload"
         * point with no current but efficiency "90" is empty, while the same data under another
         * name is not.
         */
        public boolean isEmptyPoint(){
            if(loadPoint.equals("noload")) {
                if (current == null || current.getValue() == null || current.getValue().isEmpty()) {
                    return true;
                }
            }else {
                if((current == null || current.getValue() == null || current.getValue().isEmpty()) &&
                        (efficiency == null || efficiency.getValue() == null || efficiency.getValue().isEmpty()) &&
                                (speed == null || speed.getValue() == null || speed.getValue().isEmpty()) &&
                        powerFactor == 0){
                    return true;

                }
            }
            return false;
        }

        public void setCurrent(Quantity current) {
            this.current = current;
        }

        public void setEfficiency(Quantity efficiency) {
            this.efficiency = efficiency;
        }

        public void setLoadPoint(String loadPoint) {
            this.loadPoint = loadPoint;
        }

        public void setPowerFactor(double powerFactor) {
            this.powerFactor = powerFactor;
        }

        public void setSpeed(Quantity speed) {
            this.speed = speed;
        }
    }

    /**
     * One rated operating point of the motor. The enclosing MotorData reads its private fields
     * directly in parseJson, toDataSheet, toSelectedJson and toString, besides the accessors
     * below.
     */
    public static class ElectricalPoint implements Serializable {


        private String connection;

        private Quantity voltage;
        private Quantity frequency;
        private Quantity outputPower;
        private Quantity current;
        private Quantity speed;
        private Quantity efficiency;
        private double powerFactor;
        private int numberOfPoles;


        //these are electrical data points

        public static ElectricalPoint createDefault()
        {
            // Fills connection "D", 400 V and 50 Hz, gives the other quantities units but blank
            // values, and sets power factor 0. Because outputPower and speed are blank, isValid
            // returns false for this point until they are filled.
            ElectricalPoint dataPoint1;
            dataPoint1 = new ElectricalPoint();
            dataPoint1.setConnection("D");
            dataPoint1.setVoltage(new Quantity());
            dataPoint1.getVoltage().unit = "V";
            dataPoint1.getVoltage().value = "400";
            dataPoint1.setFrequency(new Quantity());
            dataPoint1.getFrequency().unit = "Hz";
            dataPoint1.getFrequency().value = "50";
            dataPoint1.setOutputPower(new Quantity());
            dataPoint1.getOutputPower().unit = "kW";
            dataPoint1.getOutputPower().value = "";
            dataPoint1.setCurrent(new Quantity());
            dataPoint1.getCurrent().unit = "A";
            dataPoint1.getCurrent().value = "";
            dataPoint1.setSpeed(new Quantity());
            dataPoint1.getSpeed().unit = "rpm";
            dataPoint1.getSpeed().value = "";
            dataPoint1.setEfficiency(new Quantity());
            dataPoint1.getEfficiency().unit = "%";
            dataPoint1.getEfficiency().value = "";
            dataPoint1.setPowerFactor(0);
            return  dataPoint1;
        }


        public Quantity getSpeed() {
            return speed;
        }

        public Quantity getVoltage() {
            return voltage;
        }

        /**
         * Needs non-null quantities and connection, and values that are empty or numeric; a
         * non-numeric value throws NumberFormatException from parseDouble. Voltage must lie
         * strictly between 0 and 14000 and connection must be exactly "D" or "Y".
         */
        public boolean isValid(){
            if(voltage.getValue().isEmpty() ||
                    Double.parseDouble(voltage.getValue()) <= 0 ||
                    Double.parseDouble(voltage.getValue()) >= 14000){
                return false;
            }
            if(!connection.equals("D") && !connection.equals("Y")){
                return false;
            }
            // All three must be non-empty: frequency strictly between 0.01 and 1000, output power
            // strictly between 0.01 and 10000, speed strictly between 0 and 10000; failing any of
            // them falls through to false.
            if( !frequency.getValue().isEmpty() &&
                    !(Double.parseDouble(frequency.getValue()) <= 0.01) &&
                    !(Double.parseDouble(frequency.getValue()) >= 1e3) &&
                    !outputPower.getValue().isEmpty() &&
                    !(Double.parseDouble(outputPower.getValue()) <= 0.01) &&
                    !(Double.parseDouble(outputPower.getValue()) >= 1e4) &&
                    !speed.getValue().isEmpty() &&
                    !(Double.parseDouble(speed.getValue()) <= 0) &&
                    !(Double.parseDouble(speed.getValue()) >= 1e4)){
                // Without an efficiency, the power factor alone must lie strictly between 0.01 and
                // 1.
                if(efficiency.getValue().isEmpty() &&
                        (powerFactor <= 0.01 || powerFactor >= 1.0)){
                    return false;
                }
                // && binds tighter than ||, so this accepts a power factor strictly between 0.01
                // and 1, or else a non-empty efficiency strictly between 0.01 and 100. Example:
                // 400 V, D, 50 Hz, 11 kW, 1460 rpm with power factor 0 and efficiency "92" returns
                // true; with efficiency "120" it returns false.
                if((!(powerFactor <= 0.01) && !(powerFactor >= 1.0)) || !efficiency.getValue().isEmpty() &&
                        !(Double.parseDouble(efficiency.getValue()) <= 0.01) &&
                        !(Double.parseDouble(efficiency.getValue()) >= 100)){
                    return true;
                }
            }
            return false;
        }

        public void setConnection(String connection) {
            this.connection = connection;
        }

        public void setCurrent(Quantity current) {
            this.current = current;
        }

        public void setEfficiency(Quantity efficiency) {
            this.efficiency = efficiency;
        }

        public void setFrequency(Quantity frequency) {
            this.frequency = frequency;
        }

        public void setOutputPower(Quantity outputPower) {
            this.outputPower = outputPower;
        }

        public void setPowerFactor(double powerFactor) {
            this.powerFactor = powerFactor;
        }

        public void setSpeed(Quantity speed) {
            this.speed = speed;
        }

        public void setVoltage(Quantity voltage) {
            this.voltage = voltage;
        }

        public String getConnection() {
            return connection;
        }

        public Quantity getCurrent() {
            return current;
        }

        public Quantity getEfficiency() {
            return efficiency;
        }

        public Quantity getFrequency() {
            return frequency;
        }

        /**
         * Writes every quantity key even when its Quantity is null, as a JSON null, and always
         * writes connection and powerFactor.
         */
        public JSONObject toMap() {
            JSONObject result = new JSONObject();
            result.put("voltage", voltage == null ? null : voltage.toMap());
            result.put("frequency", frequency == null ? null : frequency.toMap());
            result.put("outputPower", outputPower == null ? null : outputPower.toMap());
            result.put("current", current == null ? null : current.toMap());
            result.put("speed", speed == null ? null : speed.toMap());
            result.put("efficiency", efficiency == null ? null : efficiency.toMap());
            result.put("connection", this.connection);
            result.put("powerFactor", this.powerFactor);
            return result;
        }

        public Quantity getOutputPower() {
            return outputPower;
        }

        public double getPowerFactor() {
            return powerFactor;
        }

        @Override
        public String toString(){
            StringBuilder res= new StringBuilder().append("voltage: ").append(voltage == null ? "null " : voltage.toString()).append("\n")
                    .append("frequency: ").append(frequency == null ? "null " : frequency.toString()).append("\n")
                    .append("outputPower: ").append(outputPower == null ? "null " : outputPower.toString()).append("\n")
                    .append("current: ").append(current == null ? "null " : current.toString()).append("\n")
                    .append("speed: ").append(speed == null ? "null " : speed.toString()).append("\n")
                    .append("efficiency: ").append(efficiency == null ? "null " : efficiency.toString()).append("\n")
                    .append("connection: ").append(connection).append("\n")
                    .append("powerFactor: ").append(powerFactor).append("\n");
            return res.toString();
        }

    }


    /**
     * Builds a starting record: serial and product numbers null, fixed designation and
     * manufacturer name, ambient range -20 to 40 °C, a 315 mm shaft height and no electrical
     * points. rawData stays null and isPlausible reports false for it.
     */
    public static MotorData createDefault(){
        MotorData dataPoint;
        dataPoint = new MotorData(null,null);
        dataPoint.setManufacturerProductDesignation("SIMOTICS SD");
        dataPoint.setManufacturerName("ACME");
        dataPoint.setAmbientTemperatureMin(new Quantity("-20","°C"));
        dataPoint.setAmbientTemperatureMax(new Quantity("40","°C"));
        dataPoint.setShaftHeight(new Quantity("315", "mm"));
        return dataPoint;
    }

    public String getThermalClass() {
        return thermalClass;
    }

    public Quantity getTotalWeight() {
        return totalWeight;
    }

    public String toJson() {


        JSONObject result = new JSONObject();
        JSONObject generalData = new JSONObject();
        JSONObject mechanicalData = new JSONObject();
        JSONArray electricalData1 = new JSONArray();
        // This local array shadows the loadData field, which is why the loop below reaches the
        // field through MotorData.this.
        JSONArray loadData = new JSONArray();
        // Shadows the optionCodes field as well; the loop reads the field through
        // this.optionCodes.
        JSONArray optionCodes = new JSONArray();
        for( ElectricalPoint data :(ArrayList<ElectricalPoint> ) electricalData){
            electricalData1.add(data.toMap());
        }

        for( LoadPoint data :(ArrayList<LoadPoint> ) MotorData.this.loadData){
            loadData.add(data.toMap());
        }

        // The enhanced for loop casts each element to String and throws ClassCastException on
        // anything else.
        for( String data :(ArrayList<String> ) this.optionCodes){
            optionCodes.add(data);
        }

        //general data
        if (manufacturerName != null && !manufacturerName.isEmpty()) {
            generalData.put("manufacturerName", this.manufacturerName);
        }
        if (manufacturerProductDesignation != null && !manufacturerProductDesignation.isEmpty()) {
            generalData.put("manufacturerProductDesignation", this.manufacturerProductDesignation);
        }
        if (serialNumber != null && !serialNumber.isEmpty()) {
            generalData.put("serialNumber", this.serialNumber);
        }
        if (manufacturerProductNumber != null && !manufacturerProductNumber.isEmpty()) {
            generalData.put("manufacturerProductNumber", this.manufacturerProductNumber);
        }
        if (motorTypeNumber != null && !motorTypeNumber.isEmpty()) {
            generalData.put("motorTypeNumber", this.motorTypeNumber);
        }
        if (standards != null && !standards.isEmpty()) {
            generalData.put("standards", this.standards);
        }
        // Tests the local JSONArray filled above, so an empty option list leaves the key out.
        if(!optionCodes.isEmpty()) {
            generalData.put("optionCodes", optionCodes);
        }
        if (countryOfOrigin != null && !countryOfOrigin.isEmpty()) {
            generalData.put("countryofOrigin", this.countryOfOrigin);
        }

        if(ambientTemperatureMin != null && !ambientTemperatureMin.isEmpty2()){
            generalData.put("ambientTemperatureMin", ambientTemperatureMin.toMap());
        }
        if(ambientTemperatureMax != null && !ambientTemperatureMax.isEmpty2()){
            generalData.put("ambientTemperatureMax", ambientTemperatureMax.toMap());
        }

        //mechanical data
        if(shaftHeight != null && !shaftHeight.isEmpty2()){
            mechanicalData.put("shaftHeight", shaftHeight.toMap());
        }
        if(frameSize != null && !frameSize.isEmpty()){
            mechanicalData.put("frameSize", frameSize);
        }if(typeOfMounting != null && !typeOfMounting.isEmpty()){
            mechanicalData.put("typeofMounting", typeOfMounting);
        }

        if(totalWeight != null && !totalWeight.isEmpty2()){
            mechanicalData.put("totalWeight", totalWeight.toMap());
        }
        if(degreeOfProtection != null && !degreeOfProtection.isEmpty()){
            mechanicalData.put("degreeofProtection", degreeOfProtection);
        }

        if(thermalClass != null && !thermalClass.isEmpty()){
            mechanicalData.put("thermalClass", thermalClass);
        }
        if(bearingDE != null && !bearingDE.isEmpty()){
            mechanicalData.put("bearingDE", bearingDE);
        }
        if(bearingNDE != null && !bearingNDE.isEmpty()){
            mechanicalData.put("bearingNDE", bearingNDE);
        }
        if(relubricationInterval != null && !relubricationInterval.isEmpty2()){
            mechanicalData.put("relubricationInterval", relubricationInterval.toMap());
        }
        if(typeOfGrease != null && !typeOfGrease.isEmpty()){
            mechanicalData.put("typeofGrease", typeOfGrease);
        }
        if(amountOfGreaseDE != null && !amountOfGreaseDE.isEmpty2()){
            mechanicalData.put("amountofGreaseDE", amountOfGreaseDE.toMap());
        }
        if(amountOfGreaseNDE != null && !amountOfGreaseNDE.isEmpty2()){
            mechanicalData.put("amountofGreaseNDE", amountOfGreaseNDE == null ? null : amountOfGreaseNDE.toMap());
        }
        if(serviceFactor != 0){
            mechanicalData.put("serviceFactor", serviceFactor);
        }
        if(coolingMethod != null && !coolingMethod.isEmpty()){
            mechanicalData.put("coolingMethod", coolingMethod);
        }


        // Both sections are written even when nothing qualified, as empty objects, and the two
        // arrays are always present.
        result.put("generalData", generalData);
        result.put("mechanicalData", mechanicalData);
        result.put("electricalData", electricalData1);
        result.put("loadData", loadData);
        result.put("checkAdditionalPlausibility", checkAdditionalPlausibility);
        return result.toJSONString();
    }

    /**
     * Adds one option per electrical point, keyed by its index in electricalData and labelled
     * voltage / frequency / connection / output power: 400 V, 50 Hz, D, 11 kW gives "400 V / 50 Hz
     * / D / 11 kW". Each point needs non-null voltage, frequency and outputPower, or the
     * concatenation throws NullPointerException.
     */
    public SelectionSet toDataSheet(){
        SelectionSet fs = new SelectionSet();

        fs.setKey("electricalData");
        fs.setHousing("DigitalTwinInfo");
        for( int i = 0; i < electricalData.size(); i++ ){
            fs.addOption(i, (((ElectricalPoint)this.electricalData.get(i)).voltage.value + " "
                    + ((ElectricalPoint)this.electricalData.get(i)).voltage.unit + " / "
                    + ((ElectricalPoint)this.electricalData.get(i)).frequency.value + " "
                    + ((ElectricalPoint)this.electricalData.get(i)).frequency.unit + " / "
                    + ((ElectricalPoint)this.electricalData.get(i)).connection + " / "
                    + ((ElectricalPoint)this.electricalData.get(i)).outputPower.value + " "
                    + ((ElectricalPoint)this.electricalData.get(i)).outputPower.unit + ""));
        }
        return fs;
    }

    /**
     * @return false if the motor failed the plausibility check and is not recoverable, true otherwise
     */
    public boolean isPlausible(){

        // Objects from the two-argument constructor or createDefault have both flags false, so
        // they report false here; only parseJson sets these flags.
        if(!passedPlausibilityCheck && !recoverable){
            StringBuilder s = new StringBuilder();
            s.append("Plausibility Check failed: ").
                    append(plausibilityErrors);
            return false;
        }
        return true;
    }

    public boolean isTemplate() {
        return isTemplate;
    }

    /**
     * Also writes into rawData's "generalData" where the JSON constructor read one. After the
     * two-argument constructor or createDefault, rawData is null, and only the field changes, as
     * with setSerialNumberValue.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        JSONObject gneralData = rawData == null ? null : (JSONObject) rawData.get("generalData");
        if (gneralData != null) {
            // JSONObject is a HashMap, so replace changes the entry only when generalData already
            // has a serialNumber key; otherwise rawData stays without one.
            gneralData.replace("serialNumber", serialNumber);
        }
    }

    public void setAmbientTemperatureMax(Quantity ambientTemperatureMax) {
        this.ambientTemperatureMax = ambientTemperatureMax;
    }

    public void setAmbientTemperatureMin(Quantity ambientTemperatureMin) {
        this.ambientTemperatureMin = ambientTemperatureMin;
    }

    public void setAmountOfGreaseDE(Quantity amountOfGrease2) {
        this.amountOfGreaseDE = amountOfGrease2;
    }

    public void setAmountOfGreaseNDE(Quantity amountOfGrease) {
        this.amountOfGreaseNDE = amountOfGrease;
    }

    public void setBearingDE(String bearingDE) {
        this.bearingDE = bearingDE;
    }

    public void setBearingNDE(String bearingNDE) {
        this.bearingNDE = bearingNDE;
    }

    public void setCheckAdditionalPlausibility(boolean checkAdditionalPlausibility) {
        this.checkAdditionalPlausibility = checkAdditionalPlausibility;
    }

    public void setCoolingMethod(String coolingMethod) {
        this.coolingMethod = coolingMethod;
    }

    public void setCountryOfOrigin(String countryOfOrigin) {
        this.countryOfOrigin = countryOfOrigin;
    }

    public void setDegreeOfProtection(String degreeOfProtection) {
        this.degreeOfProtection = degreeOfProtection;
    }

    public void setFrameSize(String frameSize) {
        this.frameSize = frameSize;
    }

    /**
     * Stores the caller's list itself; its elements must be LoadPoint, since toJson and toString
     * cast them.
     */
    public void setLoadData(ArrayList loadData1) {
        this.loadData = loadData1;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public void setManufacturerProductDesignation(String manufacturerProductDesignation) {
        this.manufacturerProductDesignation = manufacturerProductDesignation;
    }

    public void setManufacturerProductNumber(String manufacturerProductNumber) {
        this.manufacturerProductNumber = manufacturerProductNumber;
    }

    /**
     * Appends at the end, so the new point takes index size - 1 for selection and for toDataSheet.
     */
    public void addElectricalPoint(MotorData.ElectricalPoint electrical) {
        this.electricalData.add(electrical);
    }


    public void setProductNumber(String productNumber) {
        this.manufacturerProductNumber = productNumber;
    }

    public void setMotorTypeNumber(String motorTypeNumber) {
        this.motorTypeNumber = motorTypeNumber;
    }

    public Quantity getAmbientTemperatureMax() {
        return ambientTemperatureMax;
    }

    /**
     * No range check here; toSelectedJson needs a value of 0 or more and writes it plus one.
     */
    public void setSelectedOperatingMode(int pos) {
        new StringBuilder().append("setting operating mode ").append(pos);
        selectedOperatingMode = pos;
    }

    public Quantity getAmbientTemperatureMin() {
        return ambientTemperatureMin;
    }

    /**
     * Keeps the caller's array itself; toSelectedJson and toString read indices 0 to 7, so it
     * needs at least eight entries.
     */
    public void setParameters(double[] params) {
        this.parameters = params;
    }

    public Quantity getAmountOfGreaseDE() {
        return amountOfGreaseDE;
    }



    public void setRelubricationInterval(Quantity relubricationInterval) {
        this.relubricationInterval = relubricationInterval;
    }

    public Quantity getAmountOfGreaseNDE() {
        return amountOfGreaseNDE;
    }

    /**
     * No bounds check here; toSelectedJson uses this as a list index, so it must be below the size
     * of electricalData or that call throws IndexOutOfBoundsException.
     */
    public void setSelectedElectricalIndex(int index) {
        new StringBuilder().append("setting electrical data index ").append(index);
        selectedElectricalIndex = index;
    }

    public String getBearingDE() {
        return bearingDE;
    }

    /**
     * Changes only the field, unlike setSerialNumber, which also edits rawData.
     */
    public void setSerialNumberValue(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getBearingNDE() {
        return bearingNDE;
    }

    public void setServiceFactor(double serviceFactor) {
        this.serviceFactor = serviceFactor;
    }

    public String getCoolingMethod() {
        return coolingMethod;
    }

    public void setShaftHeight(Quantity shaftHeight) {
        this.shaftHeight = shaftHeight;
    }

    public String  getCountryOfOrigin() {
        return countryOfOrigin;
    }

    public void setStandards(String standards) {
        this.standards = standards;
    }

    public String getDegreeOfProtection() {
        return degreeOfProtection;
    }

    public void setThermalClass(String thermalClass) {
        this.thermalClass = thermalClass;
    }

    /**
     * Returns the live list, so changes through it show up in toJson, toDataSheet and the selected
     * export.
     */
    public ArrayList<ElectricalPoint> getElectricalData() {
        return electricalData;
    }

    public void setTotalWeight(Quantity totalWeight) {
        this.totalWeight = totalWeight;
    }

    public String getFrameSize() {
        return frameSize;
    }

    public void setTypeOfGrease(String typeOfGrease) {
        this.typeOfGrease = typeOfGrease;
    }

    public ArrayList<LoadPoint> getLoadData() {
        return loadData;
    }

    public void setTypeOfMounting(String typeOfMounting) {
        this.typeOfMounting = typeOfMounting;
    }

    public String  getManufacturerName() {
        return manufacturerName;
    }

    public void setMotorVersion(String motorVersion) {
        this.motorVersion = motorVersion;
    }

    public String  getManufacturerProductDesignation() {
        return manufacturerProductDesignation;
    }

    public String  getManufacturerProductNumber() {
        return manufacturerProductNumber;
    }

    public String getMotorTypeNumber() {
        return motorTypeNumber;
    }

    /**
     * Null unless built by the JSON constructor.
     */
    public JSONObject getRawData() {
        return rawData;
    }

    /**
     * Returns null until both the electrical index and the operating mode are 0 or more. Otherwise
     * it flattens the chosen point, the product number, the eight parameters and the four
     * calibration values into one JSON object; the chosen point needs non-null quantities.
     */
    public String toSelectedJson() {
        if (selectedElectricalIndex >= 0 && selectedOperatingMode >= 0) {
            ElectricalPoint selected = (ElectricalPoint) electricalData.get(selectedElectricalIndex);
            JSONObject jsonData = new JSONObject();
            jsonData.put("SerialNumber", serialNumber);
            jsonData.put("OperatingMode", "" + (selectedOperatingMode + 1));
            jsonData.put("RatedCurrent", selected.current.value);
            jsonData.put("PowerFactor", selected.powerFactor);
            jsonData.put("RatedFrequency", selected.frequency.value);
            jsonData.put("RatedPower", selected.outputPower.value);
            jsonData.put("RatedSpeed", selected.speed.value);
            jsonData.put("Voltage", selected.voltage.value);
            jsonData.put("Connection", selected.connection);
            jsonData.put("NominalEfficiency", selected.efficiency.value);
            jsonData.put("MLFB", manufacturerProductNumber);
            // Parameters are written as text under Par.P1 to Par.P8; parameters[0] = 1.5 becomes
            // "1.5".
            for (int i = 0; i < 8; i++) {
                jsonData.put("Par.P" + (i + 1), "" + parameters[i]);
            }
            // These four are non-null after either constructor: parsed values from the JSON
            // constructor, empty strings from the two-argument one.
            jsonData.put("Cal.PolePairNumber", polePairNumber.value);
            jsonData.put("Cal.Frequency", calibrationFrequency.value);
            jsonData.put("Cal.Connection", calibrationConnection.value);
            jsonData.put("Cal.Voltage", calibrationVoltage.value);
            new StringBuilder().append("JSON: ").append(jsonData.toJSONString());
            return jsonData.toJSONString();
        }
        return null;
    }

    public Quantity getRelubricationInterval() {
        return relubricationInterval;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public double getServiceFactor() {
        return serviceFactor;
    }

    public Quantity getShaftHeight() {
        return shaftHeight;
    }

    public String getStandards() {
        return standards;
    }

    @Override
    public String toString(){
        StringBuilder s = new StringBuilder();

        // With the initial array each line reads like "p1: 0.0".
        for(int i = 0; i < 8; i++){
            s.append("p" + (i + 1) + ": " + parameters[i] + "\n");
        }
        s.append("Motor Version: " + motorVersion + "\n");
        s.append("+++++++++++++++++++++Calibration:++++++++++++++++++++++\n");
        s.append("Pole pair number: " + polePairNumber.value + " " + polePairNumber.unit + "\n");
        s.append("Frequency: " + calibrationFrequency.value + " " + calibrationFrequency.unit  + "\n");
        s.append("Circuit: " + calibrationConnection.value + " " + calibrationConnection.unit  + "\n");
        s.append("Voltage: " + calibrationVoltage.value + " " + calibrationVoltage.unit  + "\n");
        s.append("plausi check passed: " + passedPlausibilityCheck  + "\n");
        s.append("Tenant: " + tenantName + "\n");
        s.append("+++++++++++++++++++++Electrical Data++++++++++++++++++++++:\n");

        for(ElectricalPoint edata: (ArrayList<ElectricalPoint>) electricalData){
            s.append("-------------new electrial data point---------------------\n");
            s.append("voltage: " + edata.voltage.value + " " + edata.voltage.unit + "\n");
            s.append("frequency: " + edata.frequency.value + " " + edata.frequency.unit + "\n");
            s.append("output power: " + edata.outputPower.value + " " + edata.outputPower.unit + "\n");
            s.append("current: " + edata.current.value + " " + edata.current.unit + "\n");
            s.append("speed: " + edata.speed.value + " " + edata.speed.unit + "\n");
            s.append("efficiency: " + edata.efficiency.value + " " + edata.efficiency.unit + "\n");
            s.append("connection: " + edata.connection + "\n");
            s.append("power factor: " + edata.powerFactor + "\n");
            s.append("number of poles: " + edata.numberOfPoles + "\n");
        }
        s.append("+++++++++++++++++++++Load Data++++++++++++++++++++++:\n");

        for(LoadPoint ldata: (ArrayList<LoadPoint>) loadData){
            s.append("-------------new load data point---------------------\n");
            s.append("Load Point: " + ldata.loadPoint + "\n");
            s.append("Current: " + ldata.current + "\n");
            s.append("Efficiency: " + ldata.efficiency + "\n");
            s.append("Speed: " + ldata.speed + "\n");
            s.append("Power Factor: " + ldata.powerFactor + "\n");
        }

        s.append("Selected Electrical Data Index: " + selectedElectricalIndex + "\n");
        s.append("Selected Operating Mode: " + selectedOperatingMode + "\n");

        return s.toString();
    }


    public String getTypeOfGrease() {
        return typeOfGrease;
    }

    public String getTypeOfMounting() {
        return typeOfMounting;
    }

    public String getMotorVersion() {
        return motorVersion;
    }
}
