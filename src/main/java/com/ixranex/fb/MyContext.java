package com.ixranex.fb;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * This extension has no native function, so ActionScript can call nothing on it.
 */
public class MyContext extends FREContext {
    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new empty map is built each time; only an entry added here would make a function
        // callable.
        return new HashMap<String, FREFunction>();
    }

    @Override
    public void dispose() {
    }
}
