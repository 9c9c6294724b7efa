package regulatory;

/**
 * A position and the country found for it (two-letter code or the box's packed code as text).
 */
public class LocationData {

    public static final LocationData DEFAULT = new LocationData(0d, 0d, "DE");

    private final double latitude;
    private final double longitude;
    private String countryCode;

    public LocationData(double latitude, double longitude, String countryCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.countryCode = countryCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
