// Stand-in for Firebase Remote Config (Google's servers can't be had here): one value and where it
// came from (0 static, 1 default, 2 remote).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public String asString() {
        return value;
    }

    /** "true", "1", "yes", "on" are true; "false", "0", "no", "off" and a static value are false. */
    public boolean asBoolean() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return false;
        String text = value.trim().toLowerCase();
        // Firebase also accepts "t", "y", "f" and "n"; here they throw.
        if (text.equals("true") || text.equals("1") || text.equals("yes") || text.equals("on")) return true;
        if (text.equals("false") || text.equals("0") || text.equals("no") || text.equals("off")) return false;
        throw new IllegalArgumentException("[" + value + "] cannot be converted to a boolean");
    }

    public double asDouble() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return 0;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[" + value + "] cannot be converted to a double", e);
        }
    }

    public int getSource() {
        return source;
    }
}
