/*
 * Hands AIR a function map with just "command", bound to a newly built AirCommand; each call to
 * getFunctions produces its own map and its own instance.
 */
package com.zalvolio.dependency.location;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension's one function, "command", reached from ActionScript's ExtensionContext.call.
 */
public class MyContext extends FREContext {
    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("command", new AirCommand());
        return functions;
    }

    @Override
    public void dispose() {
    }
}
