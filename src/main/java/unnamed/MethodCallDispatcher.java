/*
 * Routes each incoming method call to one of two static MainActivity handlers. The channel number,
 * fixed at construction, decides which one; the activity, call and result are passed along
 * unchanged.
 */
package unnamed;

import site.fmc360.fmc360.MainActivity;

/**
 * The handler of MainActivity's two channels: MED_ALARM_CHANNEL (0) serves "fmc360/medalarm", 1
 * "fmc360/update".
 */
public final class MethodCallDispatcher implements MethodChannel.Handler {
    private final MainActivity activity;
    private final int channel;

    public MethodCallDispatcher(MainActivity activity, int channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        // Any channel value other than MED_ALARM_CHANNEL falls through to handleMethodCall.
        if (channel == MainActivity.MED_ALARM_CHANNEL) {
            MainActivity.handleMedAlarmCall(activity, call, result);
        } else {
            MainActivity.handleMethodCall(activity, call, result);
        }
    }
}
