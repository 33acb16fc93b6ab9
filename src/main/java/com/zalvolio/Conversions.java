package com.zalvolio;

import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between ActionScript values and Java values for every AirCommand. A value that is
 * missing or of another type reads as null, 0 or false; a value AIR cannot take gives null.
 */
public class Conversions {

    public static String AirToJava_String(FREObject value) {
        try {
            // A null value throws NullPointerException here, which the catch also turns into null.
            return value.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean AirToJava_Boolean(FREObject value) {
        try {
            return value.getAsBool();
        } catch (Exception e) {
            return false;
        }
    }

    public static int AirToJava_Integer(FREObject value) {
        try {
            return value.getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public static double AirToJava_Double(FREObject value) {
        try {
            return value.getAsDouble();
        } catch (Exception e) {
            // The caller cannot tell a failed read apart from a real 0.
            return 0;
        }
    }

    public static FREObject JavaToAir_String(String value) {
        try {
            return FREObject.newObject(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static FREObject JavaToAir_Boolean(boolean value) {
        try {
            return FREObject.newObject(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static FREObject JavaToAir_Integer(int value) {
        try {
            return FREObject.newObject(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static FREObject JavaToAir_Double(double value) {
        try {
            return FREObject.newObject(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each key of the object with its value as JSON holds it (String, Boolean, Integer, Long,
     * Double); JSON null becomes null.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        // Nested objects and arrays stay JSONObject and JSONArray values; only the top level is
        // unpacked.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            // JSONObject.NULL is a sentinel object, not Java null, so it is matched by identity
            // and replaced.
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        // A HashMap keeps no key order, so the object's key order is lost.
        return map;
    }
}
