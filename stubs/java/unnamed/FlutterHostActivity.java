// Stand-in for the Flutter embedding's activity (Flutter is an engine and renderer, not rebuilt
// here): a plain Activity that makes one engine in onCreate and hands it to
// configureFlutterEngine. No Dart code runs; the engine's messenger takes the Dart side's calls.
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;

public abstract class FlutterHostActivity extends Activity {

    /** The fragment that hosts Flutter; none is attached by this stand-in. */
    public FlutterHostFragment flutterFragment;

    /** The engine made in onCreate. */
    public PluginBinding engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new PluginBinding();
        configureFlutterEngine(engine);
    }

    /**
     * Returns the framework FragmentManager, where AndroidX's FragmentActivity returns its own
     * support manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public abstract void configureFlutterEngine(PluginBinding flutterEngine);
}
