// Stand-in for the Adobe AIR runtime (the host, not to be had here): what the runtime calls on an
// extension's initializer.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
