// Stand-in for io.fabric.sdk.android (Fabric, not served): with() starts nothing; no kit reports anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Fabric's with returns the Fabric instance, but this returns void.
     */
    public static void with(Context context, Kit... kits) {
    }
}
