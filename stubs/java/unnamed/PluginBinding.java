// Stand-in for the Flutter engine: it holds the executor whose messenger carries the channels.
package unnamed;

public final class PluginBinding {
    public final EngineExecutor executor = new EngineExecutor();
}
