/*
 * The AIR native extension entry point: createContext builds a new MyContext, stores it in the
 * shared static AS3_CONTEXT and returns it, whatever the context type. dispose releases and clears
 * that context.
 */
package com.zalvolio.dependency.firebase.measurement.connector;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension {

    public static FREContext AS3_CONTEXT;

    //_______________________________
    @Override
    public FREContext createContext(String $contextType) {
        AS3_CONTEXT = new MyContext();
        return AS3_CONTEXT;
    }

    //_______________________________
    @Override
    public void dispose() {
        // Requires createContext to have run first, because AS3_CONTEXT is null before it and
        // after an earlier dispose.
        AS3_CONTEXT.dispose();
        AS3_CONTEXT = null;
    }

    //_______________________________
    @Override
    public void initialize() {

    }
}
