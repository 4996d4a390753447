/*
 * Immutable holder for location request settings: an update interval and a minimum update interval
 * in milliseconds, a quality value, and the minimum distance in meters between updates.
 */
package unnamed;

/**
 * The settings that buildLocationRequest turns into a LocationRequest. A minimum update interval
 * of -1 means none was given.
 */
public final class LocationRequestParams {
    public final long intervalMillis;
    public final int quality;
    public final long minUpdateIntervalMillis;
    public final float minUpdateDistanceMeters;

    public LocationRequestParams(long intervalMillis, int quality, long minUpdateIntervalMillis,
            float minUpdateDistanceMeters) {
        this.intervalMillis = intervalMillis;
        this.quality = quality;
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
        this.minUpdateDistanceMeters = minUpdateDistanceMeters;
    }
}
