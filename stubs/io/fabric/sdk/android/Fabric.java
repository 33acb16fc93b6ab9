// Stand-in for Fabric (the set-up of the Crashlytics crash-report service, not to be had here):
// setting it up sets up each kit given.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private final Crashlytics[] kits;
    private final boolean debuggable;

    private Fabric(Crashlytics[] kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static Fabric with(Context context, Crashlytics... kits) {
        return with(new Builder(context).kits(kits).build());
    }

    public static Fabric with(Fabric fabric) {
        for (Crashlytics kit : fabric.kits) kit.install(fabric.debuggable);
        return fabric;
    }

    public static class Builder {
        private Crashlytics[] kits = new Crashlytics[0];
        private boolean debuggable;

        /**
         * The context is ignored here, even when null, unlike Fabric, whose builder rejects a null
         * context.
         */
        public Builder(Context context) {
        }

        public Builder kits(Crashlytics... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
