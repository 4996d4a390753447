// Stand-in for the registrant that the Flutter tool generates: the app's Dart plugins are not
// part of this project, so there is nothing to register.
package unnamed;

public final class PluginRegistrant {
    public static void registerWith(PluginBinding flutterEngine) {
    }
}
