/*
 * Logs an unexpected-value message at error level under the fixed tag Failures.
 */
package unnamed;

import android.util.Log;

/**
 * Reports an unexpected value; the caller then yields null.
 */
public final class Failures {
    public static void error(String message) {
        Log.e("Failures", message);
    }
}
