// Stand-in for the Adobe AIR runtime (the host, not to be had here): an ActionScript value handed
// to or returned from native code. Reading it as the wrong type throws, as the runtime does.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    public String getAsString() {
        if (value instanceof String) return (String) value;
        throw mismatch("String");
    }

    /** An AS3 int, or a Number that holds a whole int. */
    public int getAsInt() {
        if (value instanceof Integer) return (Integer) value;
        if (value instanceof Double && (Double) value == ((Double) value).intValue()) return ((Double) value).intValue();
        throw mismatch("int");
    }

    /** An AS3 Number or int. */
    public double getAsDouble() {
        if (value instanceof Number) return ((Number) value).doubleValue();
        throw mismatch("Number");
    }

    public boolean getAsBool() {
        if (value instanceof Boolean) return (Boolean) value;
        throw mismatch("Boolean");
    }

    /**
     * A mismatch throws IllegalStateException here, where the AIR runtime throws
     * FRETypeMismatchException.
     */
    private IllegalStateException mismatch(String type) {
        return new IllegalStateException("FRETypeMismatch: " + value + " is not a " + type);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
