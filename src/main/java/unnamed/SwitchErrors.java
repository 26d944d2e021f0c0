/*
 * Logs one fixed error line under the SwitchErrors tag and throws nothing.
 */
package unnamed;

import android.util.Log;

/**
 * Reports a switch that met a value it has no case for. It returns; the caller decides what to
 * skip.
 */
public final class SwitchErrors {

    private SwitchErrors() {
    }

    public static void noMatch() {
        Log.e("SwitchErrors", "No switch case matched");
    }
}
