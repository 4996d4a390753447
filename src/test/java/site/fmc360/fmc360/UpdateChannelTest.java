/*
 * Drives MainActivity under Robolectric the way the Dart side would, sending calls on the
 * "fmc360/update" channel and checking both the answers and the intents the activity starts. Each
 * test gets its activity from Dart.launch. The helpers send calls, seed files under the cache
 * folder, and read content URIs back through the content resolver, so a URI is shown to be
 * readable and not just well formed. The Downloads provider keeps its state in static fields that
 * the activity's calls fill in.
 */
package site.fmc360.fmc360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    private static final byte[] BYTES = {1, 2, 3};
    private MainActivity activity;

    @Before
    public void launch() {
        activity = Dart.launch();
    }

    /**
     * keyValues alternate key and value, so update("install", "path", p) sends install with path
     * set to p, and update("install") sends no keys at all.
     */
    private Object update(String method, Object... keyValues) {
        return Dart.call(activity, "fmc360/update", method, keyValues);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Creates the parent folders first because Files.write does not, then writes BYTES under the
     * cache folder, replacing any earlier content.
     */
    private File cacheFile(String path) throws Exception {
        File file = new File(activity.getCacheDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BYTES);
        return file;
    }

    @Test
    public void launchRegistersBothChannels() {
        // No install permission has been set on the shadow package manager yet, so canInstall is
        // expected to answer false.
        assertEquals(Boolean.FALSE, update("canInstall"));
        assertSame(Dart.NOT_IMPLEMENTED, update("nope"));
        // Null here is a call the medalarm channel handled, unlike the next assertion, where a
        // channel nobody registered answers not implemented.
        assertNull(Dart.call(activity, "fmc360/medalarm", "launchTarget"));
        assertSame(Dart.NOT_IMPLEMENTED, Dart.call(activity, "fmc360/other", "launchTarget"));
    }

    @Test
    public void canInstallFollowsThePermission() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(Boolean.TRUE, update("canInstall"));
    }

    @Test
    public void installOpensTheInstallerOnAReadableUri() throws Exception {
        File apk = cacheFile("updates/app.apk");
        assertEquals(Boolean.TRUE, update("install", "path", apk.getPath()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The URI is the authority, then the root name "updates", then the file's path relative to
        // that root.
        assertEquals("content://site.fmc360.shop.updates/updates/app.apk", started.getData().toString());
        // The whole flags value is compared, so any extra flag would fail too; the read grant lets
        // the installer open the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());
        assertArrayEquals(BYTES, read(started.getData()));
    }

    @Test
    public void installRefusesPathsOutsideTheUpdatesFolder() throws Exception {
        File updates = cacheFile("updates/app.apk").getParentFile();
        // The array is built before the loop, so every file here exists except missing.apk. That
        // leaves the rest to be refused for where they are: a path that climbs out with "..", a
        // sibling folder whose name only starts with "updates", the updates folder itself, and a
        // real file in cache/share.
        String[] paths = {updates + "/../share/app.apk", cacheFile("updates2/app.apk").getPath(),
                updates.getPath(), updates + "/missing.apk", cacheFile("share/app.apk").getPath()};
        for (String path : paths) assertEquals(path, Boolean.FALSE, update("install", "path", path));
        assertEquals(Boolean.FALSE, update("install"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openInstallSettingsOpensTheScreenForThisPackage() {
        assertEquals(Boolean.TRUE, update("openInstallSettings"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals("package:site.fmc360.shop", started.getDataString());
    }

    @Test
    public void shareImageSendsTheSavedImageAndText() throws Exception {
        // "a/b:c.png" is expected to be stored as a_b_c.png: the slash and colon become
        // underscores, so the name cannot add a folder.
        assertEquals(Boolean.TRUE, update("shareImage", "bytes", BYTES, "name", "a/b:c.png", "text", "hi"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://site.fmc360.shop.updates/share/a_b_c.png", stream.toString());
        assertArrayEquals(BYTES, read(stream));
        assertEquals("image/png", activity.getContentResolver().getType(stream));
    }

    @Test
    public void shareImageSanitisesOrDefaultsTheName() throws Exception {
        File share = new File(activity.getCacheDir(), "share");
        // Traced: "x y/..:-_.png" keeps the space, dots, hyphen and underscore and turns the slash
        // and colon into underscores, giving "x y_.._-_.png". The dots stay inside one file name
        // instead of naming a parent folder.
        update("shareImage", "bytes", BYTES, "name", "x y/..:-_.png");
        update("shareImage", "bytes", BYTES);
        assertTrue(new File(share, "x y_.._-_.png").isFile());
        assertTrue(new File(share, "fmc360.png").isFile());
    }

    /** MediaStore's Downloads: one entry whose file is given, or none when the file is null. */
    public static class Downloads extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the last insert's
         * values land here for the test to read, and they stay set after the test ends.
         */
        static ContentValues inserted;
        /**
         * While this is null, insert answers null; once set, it is the one file that every opened
         * entry uses.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return file == null ? null : uri.buildUpon().appendPath("1").build();
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Ignores the URI and opens the one file; parseMode turns "w" into write, create and
            // truncate, so the file need not exist before the activity writes.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void saveToDownloadsWritesAMediaStoreEntry() throws Exception {
        Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        // Downloads.file is still null, so insert answers null and the save is expected to report
        // false.
        assertEquals(Boolean.FALSE, update("saveToDownloads", "bytes", BYTES, "name", "r.pdf"));
        Downloads.file = new File(activity.getCacheDir(), "download");
        assertEquals(Boolean.TRUE, update("saveToDownloads", "bytes", BYTES, "name", "r:1.pdf", "mime", "application/pdf"));
        assertEquals("r_1.pdf", Downloads.inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", Downloads.inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Download/FMC360", Downloads.inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(BYTES, Files.readAllBytes(Downloads.file.toPath()));
    }
}
