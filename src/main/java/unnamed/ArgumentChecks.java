/*
 * Logs an invalid-argument message at error level under the fixed tag ArgumentChecks.
 */
package unnamed;

import android.util.Log;

/**
 * Reports an invalid argument; the caller then yields null.
 */
public final class ArgumentChecks {
    public static void reject(String message) {
        Log.e("ArgumentChecks", message);
    }
}
