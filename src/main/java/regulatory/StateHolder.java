package regulatory;

/**
 * Kept by the Wi-Fi and asset pages; it holds no state of its own.
 */
public class StateHolder {
}
