// Stand-in for Firebase Remote Config: one value, as the types the app reads.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {

    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    /** The value as a number, 0 when missing or not a number. */
    public double asDouble() {
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The value, "" when missing. */
    public String asString() {
        return value == null ? "" : value;
    }
}
