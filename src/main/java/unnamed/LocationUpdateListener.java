package unnamed;

import android.location.LocationListener;

/**
 * Receives location updates; the caller of requestLocationUpdates implements it.
 */
public interface LocationUpdateListener extends LocationListener {
}
