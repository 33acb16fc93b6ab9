// Stand-in for the Adobe AIR runtime (the host, not to be had here): a native function that
// ActionScript calls through its extension context.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
