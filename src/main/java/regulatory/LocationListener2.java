package regulatory;

/**
 * Receives the result of BaseActivity.fetchCountryCode.
 */
public interface LocationListener2 {
    void onLocationDetected(LocationData data);
}
