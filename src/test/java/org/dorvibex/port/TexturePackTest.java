/*
 * Drives the texture-pack pick end to end. The engine asks with pickTexturePack, and the test
 * answers the folder picker with a tree URI served by TreeProvider over a temporary folder. The
 * activity then copies the tree's textures on a thread named "texture-pack-copy" and sends status
 * lines to the engine. awaitCopy joins that thread before anything is checked, and the gate latch
 * lets a test hold a copy partway through so it can try a second pick.
 */
package org.dorvibex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TexturePackTest {
    /**
     * Used both to register TreeProvider and to build the tree URI, so the two must match.
     */
    private static final String AUTHORITY = "org.dorvibex.port.test.tree";

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    private MetroidPrime2Activity activity;
    private File pack;

    @Before
    public void setUp() throws IOException {
        // Static, because Robolectric creates the provider and the test cannot reach the instance;
        // a latch with count 0 never blocks a query.
        TreeProvider.root = temp.getRoot();
        TreeProvider.gate = new CountDownLatch(0);
        Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
        // Lies directly under the provider's root, so its document id is "pack".
        pack = temp.newFolder("pack");
        activity = Launch.launch().get();
        // Keeps the launch's own engine calls out of the compared lists.
        ShadowLog.clear();
    }

    @Test
    public void pickedTreeIsCopiedWithOnlyItsTextures() throws Exception {
        // Only .png and .DDS files should be copied, with the extension case ignored; "docs" holds
        // no texture, so it must not appear in the copy at all.
        write("a.png", "notes.txt", "sub/b.DDS", "sub/deeper/c.png", "docs/readme.txt");
        var folder = temp.newFolder("game");

        // The game folder given to the pick; the copy lands in its user_textures.new.
        pick(folder.getPath(), Activity.RESULT_OK);
        awaitCopy();

        var copy = new File(folder, "user_textures.new").toPath();
        // Directories are listed as well, so "sub" and "sub/deeper" show up, while "docs" is
        // absent.
        assertEquals(List.of("a.png", "sub", "sub/b.DDS", "sub/deeper", "sub/deeper/c.png"), list(copy));
        // Each file holds its own path, so its content shows which source file was copied there.
        assertEquals("sub/deeper/c.png", Files.readString(copy.resolve("sub/deeper/c.png")));
        // Three textures: a.png, sub/b.DDS and sub/deeper/c.png.
        assertEquals(List.of("nativeTexturePackStatus Copying the texture pack...",
                "nativeTexturePackStatus Copied 3 textures.", "nativeTexturePackReady"),
                Launch.engineLog());
    }

    @Test
    public void cancelOrTreeWithoutTexturesChangesNothing() throws Exception {
        write("notes.txt");
        // A copy from an earlier pick; neither a cancel nor a tree without textures may touch it.
        var earlier = new File(activity.getFilesDir(), "user_textures.new/old.png");
        assertTrue(earlier.getParentFile().mkdirs() && earlier.createNewFile());

        // A cancelled picker must not reach the engine at all.
        pick("", Activity.RESULT_CANCELED);
        assertEquals(List.of(), Launch.engineLog());
        // This time the pack holds only notes.txt.
        pick("", Activity.RESULT_OK);
        awaitCopy();

        assertEquals(List.of("old.png"), list(earlier.getParentFile().toPath()));
        // No partial folder is left behind when nothing was copied.
        assertFalse(new File(activity.getFilesDir(), "user_textures.partial").exists());
        // The line after the copying status.
        assertEquals("nativeTexturePackStatus No .png or .dds textures in that folder; nothing changed.",
                Launch.engineLog().get(1));
    }

    @Test
    public void pickWhileCopyingIsRefused() throws Exception {
        write("a.png");
        // A count of 1 holds every provider query, so the copy thread waits in its first listing
        // and is still running at the second request.
        TreeProvider.gate = new CountDownLatch(1);
        pick(temp.getRoot().getPath(), Activity.RESULT_OK);

        activity.pickTexturePack(temp.getRoot().getPath());

        // pick already took the first picker's intent, so null here means the second request
        // started no picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(Launch.engineLog().contains(
                "nativeTexturePackStatus A texture pack is still being copied."));
    }

    @After
    public void letCopiesEnd() throws InterruptedException {
        // Releases any held copy so its thread ends before the next test; on a latch already at 0
        // this does nothing.
        TreeProvider.gate.countDown();
        awaitCopy();
    }

    /** Asks for a pick as the engine does and answers the folder picker. */
    private void pick(String folder, int resultCode) {
        activity.pickTexturePack(folder);
        var picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Answers with the tree of document "pack", whatever folder string the pick was asked for.
        shadowOf(activity).receiveResult(picker, resultCode,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "pack")));
    }

    private static void awaitCopy() throws InterruptedException {
        // Joins every thread with the copy's name; when none is running it returns at once.
        for (var thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("texture-pack-copy"))
                thread.join();
    }

    /** Files in the pack, each holding its own path. */
    private void write(String... paths) throws IOException {
        for (var path : paths) {
            var file = new File(pack, path);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), path);
        }
    }

    private static List<String> list(Path folder) throws IOException {
        // Walks directories too, skips the folder itself and sorts the relative paths; the stream
        // is closed by try.
        try (var paths = Files.walk(folder)) {
            return paths.filter(path -> !path.equals(folder))
                    .map(path -> folder.relativize(path).toString()).sorted()
                    .collect(Collectors.toList());
        }
    }

    /** Serves the folder root as a document tree; a document's id is its path below root. */
    public static class TreeProvider extends ContentProvider {
        static File root;
        /** Listing waits for it, so a test can hold a copy while it runs. */
        static CountDownLatch gate;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            try {
                // Every listing waits here until the test opens the gate.
                gate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // The document id is a path below root, such as "pack/sub", so children get ids built
            // the same way.
            var id = DocumentsContract.getDocumentId(uri);
            var cursor = new MatrixCursor(projection);
            // Each row holds the child's id, its display name and its MIME type, so the provider
            // answers only a projection of those three columns, in that order; directories get the
            // directory MIME type.
            for (var file : new File(root, id).listFiles())
                cursor.addRow(new Object[] { id + "/" + file.getName(), file.getName(),
                        file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream" });
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only.
            return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Returning true reports the provider as loaded; the other operations are not used by the
         * copy.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
