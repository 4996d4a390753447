/*
 * Static wrappers that build camera2 multi-resolution stream info and reprocessing input
 * configurations, so callers create these objects in one place.
 */
package unnamed;

import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.MultiResolutionStreamInfo;

import java.util.List;

/**
 * Camera API calls from API 31 on.
 */
public final class CameraApiCompat {

    /** Marks the use of the API 31 camera classes; nothing to do on the API levels built here. */
    public static void ensureAvailable() {
    }

    public static MultiResolutionStreamInfo createStreamInfo(int width, int height, String physicalCameraId) {
        return new MultiResolutionStreamInfo(width, height, physicalCameraId);
    }

    /**
     * The argument order is swapped from this method's: the InputConfiguration constructor takes
     * the stream list first, then the format.
     */
    public static InputConfiguration createInputConfiguration(int format, List streamInfos) {
        return new InputConfiguration(streamInfos, format);
    }
}
