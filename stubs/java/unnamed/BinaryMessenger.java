// Stand-in for the Flutter engine's binary messenger: keeps each channel's handler and hands a
// call from the Dart side to it.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.Handler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.Handler handler) {
        handlers.put(channel, handler);
    }

    /** Delivers a call from the Dart side; a channel without a handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodResult result) {
        MethodChannel.Handler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
