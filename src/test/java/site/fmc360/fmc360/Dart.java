/*
 * Test helper that plays the Dart side. It launches MainActivity under Robolectric and sends
 * method calls through the engine's messenger. It turns the asynchronous reply into a return value
 * by draining the main looper before reading it.
 */
package site.fmc360.fmc360;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.MethodCall;
import unnamed.MethodResult;

/** Plays the Dart side in tests: launches MainActivity and sends calls through its channels. */
final class Dart {
    /**
     * A unique sentinel, compared by identity, that tells a notImplemented reply apart from any
     * real result, including null.
     */
    static final Object NOT_IMPLEMENTED = new Object();

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity launch() {
        // Uses the launcher intent of the app's package, so the activity starts the way the home
        // screen would start it.
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("site.fmc360.shop"));
    }

    /** Sends method with key, value pairs on channel and answers the result. */
    static Object call(MainActivity activity, String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments are read as alternating key and value; an odd count makes keyValues[i + 1]
        // throw.
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        // A one-element array lets the anonymous callback hand back the reply; "no answer" stays
        // if neither callback runs.
        Object[] answer = {"no answer"};
        activity.engine.executor.messenger.send(channel, new MethodCall(method, arguments), new MethodResult() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        // Idling the main looper runs posted work, so a reply delivered later on the main thread
        // is captured before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }
}
