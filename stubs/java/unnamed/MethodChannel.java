// Stand-in for the Flutter embedding's method channel: a named channel on a messenger.
package unnamed;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(Handler handler) {
        messenger.setHandler(name, handler);
    }

    /** Answers the calls that arrive on a channel. */
    public interface Handler {
        void onMethodCall(MethodCall call, MethodResult result);
    }
}
