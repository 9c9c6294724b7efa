/*
 * Parses a dotted numeric version string and compares versions part by part; toString prints the
 * parts back with a leading 'v'.
 */
package app.config;

public class Version {

    private int[] parts;

    /**
     * A null or empty string leaves parts null.
     */
    public Version(String versionString) {
        // remove everything except numbers and dot
        if (versionString != null && !versionString.isEmpty()) {
            // Example: "v1.2.3-beta" becomes "1.2.3", which is parsed as {1, 2, 3}.
            versionString = versionString.replaceAll("[^\\d.]", "");
            final String[] splitVersion = versionString.split("\\.");
            parts = new int[splitVersion.length];
            for (int i = 0; i < splitVersion.length; i++) {
                parts[i] = Integer.parseInt(splitVersion[i]);
            }
        }
    }

    /**
     * Only the parts both versions have are compared, so 1.2 and 1.2.5 are each at least the
     * other. 1.10 beats 1.9 because 10 > 9 as numbers.
     */
    public boolean isAtLeast(Version version) {
        for (int i = 0; i < Math.min(parts.length, version.parts.length); i++) {
            if (parts[i] > version.parts[i]) {
                return true;
            } else if (parts[i] < version.parts[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean isOlderThan(Version version) {
        return !isAtLeast(version);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Example output: parts {1, 2, 3} give "v1.2.3".
        builder.append('v');
        for (int i = 0; i < parts.length; i++) {
            builder.append(parts[i]);
            if (i != parts.length - 1) {
                builder.append('.');
            }
        }
        return builder.toString();
    }

}
