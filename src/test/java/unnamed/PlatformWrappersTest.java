/*
 * Checks what MedReminderHelper returns for platform objects built under Robolectric. Some of
 * these objects are made through constructors outside the public SDK, such as those of Display,
 * DisplayInfo and JobParameters. Build fields are set through ShadowBuild. Each test sets or
 * builds the input, calls one helper method and compares its result field by field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobParameters;
import android.graphics.ImageFormat;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.display.DisplayManagerGlobal;
import android.location.LocationRequest;
import android.view.Display;
import android.view.DisplayAdjustments;
import android.view.DisplayInfo;
import android.view.RoundedCorner;
import android.view.RoundedCorners;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PlatformWrappersTest {

    @Test
    public void unisocIsToldBySocHardwareOrAnItelSpChip() {
        assertFalse(MedReminderHelper.isUnisocChip());
        // Build changes accumulate within this test, and Robolectric resets them only between
        // tests, so each check sees every value set above it.
        ShadowBuild.setHardware("ums9230");
        assertTrue(MedReminderHelper.isUnisocChip());
        ShadowBuild.setHardware("SP9863A");
        assertFalse(MedReminderHelper.isUnisocChip());
        ShadowBuild.setBrand("itel");
        assertTrue(MedReminderHelper.isUnisocChip());
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setSystemOnChipManufacturer("Spreadtrum");
        // At this point the hardware is qcom, the SoC manufacturer is Spreadtrum, and the brand is
        // still itel from above.
        assertTrue(MedReminderHelper.isUnisocChip());
    }

    @Test
    public void aMissingMinimumIntervalTakesTheMainInterval() {
        // Traced: interval 5000, high accuracy, minimum -1 and distance 10 give a request whose
        // minimum update interval is the 5000 ms main one.
        LocationRequest none = MedReminderHelper.buildLocationRequest(
                new LocationRequestParams(5000L, LocationRequest.QUALITY_HIGH_ACCURACY, -1L, 10f));
        assertEquals(5000L, none.getMinUpdateIntervalMillis());
        assertEquals(10f, none.getMinUpdateDistanceMeters(), 0f);
        LocationRequest given = MedReminderHelper.buildLocationRequest(
                new LocationRequestParams(5000L, LocationRequest.QUALITY_HIGH_ACCURACY, 1000L, 0f));
        assertEquals(1000L, given.getMinUpdateIntervalMillis());
        assertEquals(LocationRequest.QUALITY_HIGH_ACCURACY, given.getQuality());
    }

    @Test
    public void inputConfigurationsFollowTheEntryCount() {
        InputConfiguration one = MedReminderHelper.createInputConfiguration("2",
                List.of(new InputConfigEntry(640, 480, ImageFormat.YUV_420_888)));
        assertEquals(640, one.getWidth());
        assertFalse(one.isMultiResolution());
        // Two entries give a multi-resolution configuration whose format is the first entry's
        // PRIVATE, although the second entry uses YUV_420_888.
        InputConfiguration several = MedReminderHelper.createInputConfiguration("2", List.of(
                new InputConfigEntry(1920, 1080, ImageFormat.PRIVATE), new InputConfigEntry(640, 480, ImageFormat.YUV_420_888)));
        assertTrue(several.isMultiResolution());
        assertEquals(ImageFormat.PRIVATE, several.getFormat());
        // An empty list gives null rather than a configuration.
        assertNull(MedReminderHelper.createInputConfiguration("2", Collections.emptyList()));
    }

    /** A display whose corner at index is the one given, the others empty. */
    private static Display displayWith(int index, RoundedCorner corner) {
        // Each RoundedCorner(position) is an empty corner at that position, so only the replaced
        // index carries a radius and a center.
        RoundedCorner[] corners = {new RoundedCorner(0), new RoundedCorner(1), new RoundedCorner(2), new RoundedCorner(3)};
        corners[index] = corner;
        DisplayInfo info = new DisplayInfo();
        info.roundedCorners = new RoundedCorners(corners);
        return new Display(DisplayManagerGlobal.getInstance(), 42, info, (DisplayAdjustments) null);
    }

    @Test
    public void roundedCornersKeepPositionsZeroToThree() {
        RoundedCorner topRight = new RoundedCorner(RoundedCorner.POSITION_TOP_RIGHT, 30, 1050, 30);
        // Top-right is position 1, matching the index that displayWith filled.
        RoundedCornerInfo corner = MedReminderHelper.getRoundedCorner(
                displayWith(1, topRight), RoundedCorner.POSITION_TOP_RIGHT);
        assertEquals(1, corner.position);
        assertEquals(30, corner.radius);
        assertEquals(1050, corner.center.x);
        assertNull(MedReminderHelper.getRoundedCorner(displayWith(0, new RoundedCorner(0)), 0));
        // A corner whose own position is 7, outside 0 to 3, gives null even though it sits at
        // index 0 and is not empty.
        assertNull(MedReminderHelper.getRoundedCorner(displayWith(0, new RoundedCorner(7, 1, 1, 1)), 0));
    }

    @Test
    public void stopReasonsAboveFifteenBecomeMinus512() {
        JobParameters params = new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null);
        params.setStopReason(JobParameters.STOP_REASON_TIMEOUT, 0, null);
        assertEquals(JobParameters.STOP_REASON_TIMEOUT, MedReminderHelper.getStopReason(params));
        // 16, the first value above fifteen, is expected to come back as -512.
        params.setStopReason(16, 0, null);
        assertEquals(-512, MedReminderHelper.getStopReason(params));
    }
}
