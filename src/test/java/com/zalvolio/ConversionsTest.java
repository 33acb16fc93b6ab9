/*
 * Checks the AIR-to-Java converters on round trips and on values of the wrong type, and checks how
 * jsonToMap handles each kind of JSON value.
 */
package com.zalvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adobe.fre.FREObject;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

public class ConversionsTest {
    @Test
    public void readsEachTypeAndAnAs3IntAsANumber() {
        assertEquals("text", Conversions.AirToJava_String(Conversions.JavaToAir_String("text")));
        assertTrue(Conversions.AirToJava_Boolean(Conversions.JavaToAir_Boolean(true)));
        assertEquals(7, Conversions.AirToJava_Integer(Conversions.JavaToAir_Integer(7)));
        assertEquals(2.5, Conversions.AirToJava_Double(Conversions.JavaToAir_Double(2.5)), 0);
        // An AS3 int read as a double widens, so 7 gives 7.0, and a double with no fraction, 3.0,
        // reads as the integer 3.
        assertEquals(7.0, Conversions.AirToJava_Double(FREObject.newObject(7)), 0);
        assertEquals(3, Conversions.AirToJava_Integer(FREObject.newObject(3.0)));
    }

    @Test
    public void aMissingOrMismatchedValueReadsAsNullZeroOrFalse() {
        assertNull(Conversions.AirToJava_String(FREObject.newObject(1)));
        assertNull(Conversions.AirToJava_String(null));
        assertFalse(Conversions.AirToJava_Boolean(FREObject.newObject("true")));
        // A fractional double read as an integer gives 0, not a truncated 2, the same result as a
        // null input.
        assertEquals(0, Conversions.AirToJava_Integer(FREObject.newObject(2.5)));
        assertEquals(0, Conversions.AirToJava_Integer(null));
        assertEquals(0, Conversions.AirToJava_Double(FREObject.newObject("2.5")), 0);
    }

    @Test
    public void jsonToMapKeepsEachValueAsJsonHoldsIt() throws Exception {
        // Five keys go in, covering a string, a boolean, an int, a double and a JSON null.
        Map<String, Object> map = Conversions.jsonToMap(new JSONObject("{\"s\":\"a\",\"b\":true,\"i\":3,\"d\":1.5,\"n\":null}"));
        assertEquals("a", map.get("s"));
        assertEquals(true, map.get("b"));
        assertEquals(3, map.get("i"));
        assertEquals(1.5, map.get("d"));
        // A JSON null keeps its key and reads back as Java null, so the size stays 5.
        assertTrue(map.containsKey("n"));
        assertNull(map.get("n"));
        assertEquals(5, map.size());
    }
}
