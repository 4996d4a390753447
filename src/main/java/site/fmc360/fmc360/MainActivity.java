/*
 * Hosts the Flutter UI and connects it to native Android features over two method channels. The
 * "fmc360/medalarm" channel is for medicine reminders, and the "fmc360/update" channel handles APK
 * installs, image sharing and saving files to Downloads. configureFlutterEngine registers the
 * generated plugins only when no attached Flutter fragment exists, then attaches a
 * MethodCallDispatcher to each channel, tagged 0 and 1. The two static handlers switch on the
 * method name and answer each call once, mostly with a Boolean. They turn exceptions into false
 * and unknown names into notImplemented.
 */
package site.fmc360.fmc360;

import android.os.Build;

import unnamed.EngineExecutor;
import unnamed.FileProvider;
import unnamed.FileUtils;
import unnamed.FlutterHostActivity;
import unnamed.FlutterHostFragment;
import unnamed.MethodCall;
import unnamed.MethodCallDispatcher;
import unnamed.MedReminderHelper;
import unnamed.MethodChannel;
import unnamed.MethodResult;
import unnamed.PluginBinding;
import unnamed.PluginRegistrant;
import unnamed.StringSearchUtils;

public final class MainActivity extends FlutterHostActivity {

  /**
   * The tag given to the MethodCallDispatcher of the medicine channel; the update channel's
   * dispatcher gets the literal 1.
   */
  public static final int MED_ALARM_CHANNEL = 0;

  @Override
  public final void configureFlutterEngine(PluginBinding flutterEngine) {
    // Both channels are built on this executor's messenger.
    EngineExecutor executor = flutterEngine.executor;
    // Register the generated plugins unless the Flutter fragment already has an attached engine.
    FlutterHostFragment host = this.flutterFragment;
    if (host == null) {
      host = (FlutterHostFragment) this.getSupportFragmentManager().findFragmentByTag("flutter_fragment");
    }
    if (host == null || !host.state.attached) {
      PluginRegistrant.registerWith(flutterEngine);
    }
    // Medicine reminder alarms.
    new MethodChannel(executor.messenger, "fmc360/medalarm").setMethodCallHandler(new MethodCallDispatcher(this, MED_ALARM_CHANNEL));
    // In-app APK update.
    new MethodChannel(executor.messenger, "fmc360/update").setMethodCallHandler(new MethodCallDispatcher(this, 1));
  }

  /**
   * Serves "fmc360/medalarm". Every branch answers exactly once; unknown methods get
   * notImplemented.
   */
  public static final void handleMedAlarmCall(MainActivity activity, MethodCall call, MethodResult result) {
    switch (call.method) {
      case "schedule":
        {
            // Stores the groups (JSON array text) and arms their reminders. Text that is no JSON
            // array answers false and stores nothing.
            try {
              // A missing "groups" argument is treated as an empty array and stored like any other
              // value.
              String groups = (String) call.argument("groups");
              if (groups == null) groups = "[]";
              // The parsed array is thrown away; the original text is what gets stored.
              new org.json.JSONArray(groups);
              // apply() updates the in-memory preferences at once, so scheduleAll and later
              // readers of "groups" in this process see the new value even though the disk write
              // happens in the background.
              activity.getSharedPreferences("fmc_med_alarm", MODE_PRIVATE).edit().putString("groups", groups).apply();
              MedReminderHelper.scheduleAll(activity);
              result.success(Boolean.TRUE);
            } catch (Exception e) {
              result.success(Boolean.FALSE);
            }
            return;
        }
      case "launchTarget":
        {
            // "meds" when a reminder's tap opened the app, else null.
            result.success(activity.getIntent().getStringExtra("open"));
            return;
        }
      default:
        result.notImplemented();
        break;
    }
  }

  public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodResult result) {
    switch (call.method) {
      case "canInstall":
        {
            // False when "Install unknown apps" isn't granted (Android 8+).
            boolean ok;
            // Before Android 8 there is no per-app install permission, so the answer is always
            // true there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
              ok = true;
            } else {
              ok = false;
            }
            result.success(Boolean.valueOf(ok));
            return;
        }
      case "install":
        {
            // Install a downloaded APK. The path must be inside the cache
            // "updates" folder to prevent installing arbitrary paths.
            try {
              String path = (String) call.argument("path");
              // A null path becomes "", which cannot resolve inside the updates folder, so the
              // call answers false.
              if (path == null) path = "";
              java.io.File apk = new java.io.File(path);
              // Canonical paths resolve ".." and symbolic links, so a path like
              // cache/updates/../x.apk is compared as cache/x.apk and fails the prefix test.
              String base = new java.io.File(activity.getCacheDir(), "updates").getCanonicalPath();
              // The trailing "/" stops a sibling folder such as cache/updates2 from matching the
              // base cache/updates.
              if (!StringSearchUtils.startsWith(apk.getCanonicalPath(), base + "/", false)
                      || !apk.exists()) {
                result.success(Boolean.FALSE);
                return;
              }
              // The content URI uses the authority package name plus ".updates"; any exception
              // from this lookup or from the launch below answers false.
              android.net.Uri uri = FileProvider.getUriForFile(
                      activity, activity.getPackageName() + ".updates", apk);
              android.content.Intent install = new android.content.Intent(
                      android.content.Intent.ACTION_VIEW)
                      .setDataAndType(uri, "application/vnd.android.package-archive")
                      .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                              | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
              activity.startActivity(install);
              // True means only that the installer screen was started, not that the install
              // finished.
              result.success(Boolean.TRUE);
            } catch (Exception e) {
              result.success(Boolean.FALSE);
            }
            return;
        }
      case "openInstallSettings":
        {
            // Opens "Install unknown apps" for our package. Returns true if
            // the settings screen opened, false otherwise.
            try {
              android.content.Intent s = new android.content.Intent(
                      android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                      android.net.Uri.parse("package:" + activity.getPackageName()));
              activity.startActivity(s);
              // True only means the settings screen was started; if no activity handles this
              // action, startActivity throws and the answer is false.
              result.success(Boolean.TRUE);
            } catch (Exception e) {
              result.success(Boolean.FALSE);
            }
            return;
        }
      case "shareImage":
        {
            // Shares the image bytes, with optional text, in one ACTION_SEND
            // through the system share sheet.
            try {
              byte[] bytes = (byte[]) call.argument("bytes");
              if (bytes == null) bytes = new byte[0];
              String name = (String) call.argument("name");
              if (name == null) name = "fmc360.png";
              // Every character other than letters, digits, underscore, dot, hyphen and space
              // becomes "_", so "a/b:c.png" becomes "a_b_c.png" and the name cannot leave the
              // share folder.
              java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("[^\\w.\\- ]");
              String safe = pattern.matcher(name).replaceAll("_");
              java.io.File dir = new java.io.File(activity.getCacheDir(), "share");
              // The result of mkdirs is ignored; if the folder is missing, the write fails and the
              // catch answers false.
              dir.mkdirs();
              java.io.File f = new java.io.File(dir, safe);
              FileUtils.writeBytes(f, bytes);
              // The share file is exposed through the same ".updates" authority that the install
              // branch uses.
              android.net.Uri uri = FileProvider.getUriForFile(
                      activity, activity.getPackageName() + ".updates", f);
              android.content.Intent base = new android.content.Intent(
                      android.content.Intent.ACTION_SEND)
                      .setType("image/png")
                      .putExtra(android.content.Intent.EXTRA_STREAM, uri);
              String text = (String) call.argument("text");
              if (text == null) text = "";
              android.content.Intent send = base
                      .putExtra(android.content.Intent.EXTRA_TEXT, text)
                      .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
              // NEW_TASK is added to the chooser, which wraps the send intent that carries the
              // read grant.
              activity.startActivity(android.content.Intent.createChooser(send, "Share")
                      .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
              result.success(Boolean.TRUE);
            } catch (Exception e) {
              result.success(Boolean.FALSE);
            }
            return;
        }
      case "saveToDownloads":
        {
            // Saves the bytes into public Downloads under an FMC360 folder
            // via MediaStore (API 29+). On older versions it writes to the
            // app's external Downloads dir instead.
            try {
                byte[] bytes = (byte[]) call.argument("bytes");
                if (bytes == null) bytes = new byte[0];
                String name = (String) call.argument("name");
                if (name == null) name = "fmc360-file";
                java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("[^\\w.\\- ]");
                String safe = pattern.matcher(name).replaceAll("_");
                String mime = (String) call.argument("mime");
                if (mime == null) mime = "application/octet-stream";
                // Below Android 10, the file goes to the app's own external Downloads folder, not
                // the public one.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    java.io.File dir = new java.io.File(activity.getExternalFilesDir(
                            android.os.Environment.DIRECTORY_DOWNLOADS), "FMC360");
                    dir.mkdirs();
                    java.io.File out = new java.io.File(dir, safe);
                    FileUtils.writeBytes(out, bytes);
                    result.success(Boolean.TRUE);
                    return;
                }
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, safe);
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
                // RELATIVE_PATH places the entry under Download/FMC360 in shared storage.
                cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_DOWNLOADS + "/FMC360");
                android.net.Uri targetUri = activity.getContentResolver()
                        .insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A null from insert means MediaStore made no entry, so the call answers false.
                if (targetUri == null) {
                    result.success(Boolean.FALSE);
                    return;
                }
                java.io.OutputStream os = activity.getContentResolver().openOutputStream(targetUri);
                if (os != null) {
                    // The finally block closes the stream even when the write throws; that
                    // exception then reaches the catch and answers false.
                    try { os.write(bytes); } finally { os.close(); }
                }
                result.success(Boolean.TRUE);
            } catch (Exception e) {
                result.success(Boolean.FALSE);
            }
            return;
        }
      default:
        result.notImplemented();
        break;
    }
  }
}
