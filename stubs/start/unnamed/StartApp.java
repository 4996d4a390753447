// The start: launches MainActivity under Robolectric (the host) and plays the Dart side. Each call
// on the command line is a channel, a method and key=value arguments ("@file" gives the file's
// bytes, "$CACHE" the app's cache folder); it is sent through the channel that MainActivity
// registered, and the answer and any activity that the call started are printed. "dart download"
// with name and bytes plays the Dart side saving a file into the cache, as before an install.
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.fmc360.fmc360.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        System.setProperty("fmc360.calls", String.join("\n", args));
        boolean ok = JUnitCore.runClasses(StartApp.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("site.fmc360.shop");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("started " + activity.getClass().getName());
        String[] words = System.getProperty("fmc360.calls", "").split("\n");
        for (int i = 0; i + 1 < words.length; ) {
            String channel = words[i++];
            String method = words[i++];
            Map<String, Object> arguments = new HashMap<>();
            for (; i < words.length && words[i].contains("="); i++) {
                String key = words[i].substring(0, words[i].indexOf('='));
                String value = words[i].substring(key.length() + 1)
                        .replace("$CACHE", activity.getCacheDir().getPath());
                arguments.put(key, value.startsWith("@") ? Files.readAllBytes(Paths.get(value.substring(1))) : value);
            }
            System.out.print(channel + " " + method + " -> ");
            if (channel.equals("dart") && method.equals("download")) {
                java.io.File file = new java.io.File(activity.getCacheDir(), (String) arguments.get("name"));
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), (byte[]) arguments.get("bytes"));
                System.out.println(file);
                continue;
            }
            activity.engine.executor.messenger.send(channel, new MethodCall(method, arguments), new MethodResult() {
                @Override
                public void success(Object result) {
                    System.out.println(result);
                }

                @Override
                public void notImplemented() {
                    System.out.println("not implemented");
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("  started " + describe(started) + (inner == null ? "" : " of " + describe(inner)));
            }
        }
    }

    private static String describe(Intent intent) {
        return "action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
                + (intent.hasExtra(Intent.EXTRA_STREAM) ? " stream=" + intent.getParcelableExtra(Intent.EXTRA_STREAM) : "");
    }
}
