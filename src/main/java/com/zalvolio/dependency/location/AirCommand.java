/*
 * An FRE function whose call ignores its context and parameters and always returns null to AIR.
 */
package com.zalvolio.dependency.location;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AirCommand implements FREFunction {
    @Override
    public FREObject call(FREContext $context, FREObject[] $params) {
        return null;
    }
}
