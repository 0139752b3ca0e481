/*
 * Stand-in for Fabric's SDK (no registry here serves it). with() starts the given kits; here that
 * only logs each kit under the tag "Fabric", as no crash reports leave this machine.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Initializing " + kit.getClass().getSimpleName() + " for "
                    + context.getPackageName());
        }
        // A new object on each call; the real with() keeps one shared instance.
        return new Fabric();
    }
}
