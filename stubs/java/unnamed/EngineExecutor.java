// Stand-in for the Flutter engine's Dart executor: it holds the engine's binary messenger.
package unnamed;

public final class EngineExecutor {
    public final BinaryMessenger messenger = new BinaryMessenger();
}
