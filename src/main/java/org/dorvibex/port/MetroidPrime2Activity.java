/*
 * Hosts an SDL-based native game port on Android. Before SDL's own setup it writes a default paths
 * file, refreshes the unpacked glyph textures from the app assets and records a report on device
 * memory and the previous process exit. After that setup it adds a touch-controls layer and
 * forwards window insets and memory-pressure callbacks to native code. A texture pack goes through
 * pickTexturePack, onActivityResult and copyTexturePack: a background thread copies into a staging
 * folder and reports progress through nativeTexturePackStatus, and an atomic flag keeps it to one
 * copy at a time. Shared preferences hold the request code of a single-file dialog, so a disc pick
 * that arrives after the activity was recreated can still be saved to a file.
 */
package org.dorvibex.port;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import dev.encounter.aurora.AuroraSurface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apkvision.port135419.Entry;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Extends SDLActivity and overrides its library list, surface class, file-dialog hook and
 * activity-result handling.
 */
public final class MetroidPrime2Activity extends SDLActivity {
    private static final String TAG = "MetroidPrime2Port";
    private static final String DISC_PICK_PREFS = "disc_pick";
    /**
     * File under the files dir that holds, as UTF-8 text, the URI of a disc picked after the
     * activity was recreated.
     */
    private static final String PENDING_DISC_FILE = "pending_disc_uri";
    /**
     * Request codes for the runtime storage permission prompt and for the texture-pack folder
     * picker. onActivityResult checks the texture-pack code before it checks the stored disc-pick
     * code.
     */
    private static final int REQUEST_STORAGE = 22438;
    private static final int REQUEST_TEXTURE_PACK = 32343;
    /** Extra for ACTION_OPEN_DOCUMENT_TREE asking the picker to show advanced storage locations. */
    private static final String SHOW_ADVANCED = "android.content.extra.SHOW_ADVANCED";

    /**
     * Static and volatile, so the text survives activity recreation within the same process and
     * other threads read the latest value through exitReport(). It stays empty until
     * buildExitReport succeeds.
     */
    private static volatile String exitReport = "";
    /**
     * Set only as a side effect of buildExitReport, so it reads false until that has run with an
     * ActivityManager available.
     */
    private static volatile boolean lowRamDevice;

    /**
     * Written on the UI thread by pickTexturePack and read on the copy thread. A null or empty
     * value makes the copy target the files dir.
     */
    private volatile String texturePackFolder;
    /**
     * True while a texture-pack copy thread runs. pickTexturePack and copyTexturePack both check
     * it, so two copies never overlap.
     */
    private final AtomicBoolean texturePackCopying = new AtomicBoolean();

    static String exitReport() { return exitReport; }
    static boolean lowRamDevice() { return lowRamDevice; }

    /**
     * Builds a multi-line text report: a memory line first, then, on Android 11 and later, the
     * newest exit record for the main process. For an ANR it also adds the first lines of the
     * trace.
     */
    private String buildExitReport() {
        var snapshot = new StringBuilder();
        var activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null)
            return "";

        // MemoryInfo values are in bytes, so a shift by 20 gives MiB, for example 8589934592 >> 20
        // = 8192. getMemoryClass is already in MiB.
        var memory = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memory);
        lowRamDevice = activityManager.isLowRamDevice();
        snapshot.append(String.format(Locale.ROOT,
                "port: device memory: %d MiB, %d MiB available, low-memory threshold %d MiB," +
                        " app heap class %d MiB",
                memory.totalMem >> 20, memory.availMem >> 20, memory.threshold >> 20,
                activityManager.getMemoryClass()));

        // Historical exit reasons only exist from API 30, so older devices get just the memory
        // line and a note.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            snapshot.append("\nport: previous run: exit reasons need Android 11");
            return snapshot.toString();
        }

        ApplicationExitInfo exit = null;
        // Asks for at most 8 records for any pid (0). The first record whose process name equals
        // the package name is taken, which skips records from the app's other named processes.
        for (var candidate : activityManager.getHistoricalProcessExitReasons(getPackageName(),
                0, 8)) {
            if (getPackageName().equals(candidate.getProcessName())) {
                exit = candidate;
                break;
            }
        }
        if (exit == null) {
            snapshot.append("\nport: previous run: no exit record");
            return snapshot.toString();
        }

        // getPss and getRss report kilobytes, so a shift by 10 gives MiB, for example 524288 >> 10
        // = 512. The timestamp is in milliseconds and is formatted in the device's default time
        // zone.
        snapshot.append(String.format(Locale.ROOT,
                "\nport: previous run: ended %s, %s (status %d, importance %d),"
                        + " memory pss %d MiB rss %d MiB",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                        .format(new Date(exit.getTimestamp())),
                exitReasonName(exit.getReason()), exit.getStatus(), exit.getImportance(),
                exit.getPss() >> 10, exit.getRss() >> 10));
        if (exit.getDescription() != null)
            snapshot.append("\nport: previous run: ").append(exit.getDescription());

        // Only ANR records are read for a trace. At most 60 lines are copied, each indented by two
        // spaces, which keeps the report bounded.
        if (exit.getReason() == ApplicationExitInfo.REASON_ANR) {
            try (var trace = exit.getTraceInputStream()) {
                if (trace != null) {
                    var reader = new BufferedReader(new InputStreamReader(trace));
                    for (int lines = 0; lines < 60; lines++) {
                        var line = reader.readLine();
                        if (line == null)
                            break;
                        snapshot.append("\n  ").append(line);
                    }
                }
            } catch (IOException e) {
                // A failed trace read is only logged; the report built so far is still returned.
                Log.w(TAG, "Could not read the ANR trace", e);
            }
        }
        return snapshot.toString();
    }

    /**
     * Maps an exit reason code to a readable label. Any code not listed falls to the default
     * branch with its number, for example "unknown reason 99".
     */
    private static String exitReasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "not responding (ANR)";
            case ApplicationExitInfo.REASON_CRASH:
                return "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "native crash";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "killed for low memory";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "excessive resource usage";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "user requested (force stop)";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "user stopped";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "killed by a signal";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "exited by itself";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "initialization failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "permission change";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "dependency died";
            case ApplicationExitInfo.REASON_OTHER:
                return "other (system)";
            case ApplicationExitInfo.REASON_FREEZER:
                return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                return "package state change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return "package updated";
            default:
                return "unknown reason " + reason;
        }
    }

    /**
     * Stays null if addTouchControls finds no SDL layout.
     */
    private TouchControlsView touchControls;

    /**
     * Converts MemoryInfo bytes to KiB with a shift by 10 before passing them to native code.
     * Without an ActivityManager, the default MemoryInfo (zeros and false) is sent.
     */
    private void reportMemoryWarning(int level) {
        var activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        var memory = new ActivityManager.MemoryInfo();
        if (activityManager != null)
            activityManager.getMemoryInfo(memory);
        try {
            // Catching UnsatisfiedLinkError lets the memory callback return normally when the
            // native method cannot be linked.
            nativeMemoryWarning(level, memory.availMem >> 10, memory.threshold >> 10,
                    memory.lowMemory);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        reportMemoryWarning(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Uses -1 to mark onLowMemory, which keeps it apart from the non-negative trim levels that
        // onTrimMemory passes on.
        reportMemoryWarning(-1);
    }

    @Override
    protected String[] getLibraries() {
        // The single native library SDL loads for this activity. The native methods declared below
        // are resolved against the loaded library.
        return new String[] { "metroid_prime2_port" };
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        // SDL renders into and takes input from the surface returned here.
        return new AuroraSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These steps run before super.onCreate, so the paths file and glyph textures are already
        // in place when SDL's setup begins.
        writePortPaths();
        try {
            // Always replace the glyphs with this build's own copies.
            var textures = new File(getFilesDir(), "textures");
            // Deleting first means glyph files that no longer exist in the assets do not linger.
            // If the copy fails partway, the failure is only logged.
            deleteTree(textures);
            copyAssetTree("textures", textures);
        } catch (IOException e) {
            Log.e(TAG, "Failed to unpack the button glyphs", e);
        }
        try {
            // A RuntimeException from the system queries is logged and does not stop the activity.
            // exitReport then keeps its earlier value.
            exitReport = buildExitReport();
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not read the previous exit", e);
        }
        super.onCreate(savedInstanceState);
        Entry.show(this);
        // The touch controls come after super.onCreate, where SDL sets mLayout. addTouchControls
        // still checks for a missing layout.
        setWindowStyle(true);
        addTouchControls();
        Log.i(TAG, "activity created; files dir " + getFilesDir());
    }



    /**
     * Adds a full-size overlay as the last child of SDL's layout, so it is drawn above the game
     * surface.
     */
    private void addTouchControls() {
        if (mLayout == null) {
            Log.w(TAG, "SDL has no layout; no touch controls");
            return;
        }
        touchControls = new TouchControlsView(this);
        mLayout.addView(touchControls,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later, it passes the combined pixel insets of the system bars and the
            // display cutout to native code. Returning the insets unchanged leaves them unconsumed
            // for other views.
            mLayout.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                var insets = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                nativeDrawInsets(insets.left, insets.top, insets.right, insets.bottom);
                return windowInsets;
            });
        }
    }

    private static native void nativeDrawInsets(int left, int top, int right, int bottom);
    private static native void nativeMemoryWarning(int level, long availKb, long thresholdKb,
            boolean lowMemory);
    private static native void nativeTexturePackStatus(String status);
    private static native void nativeTexturePackReady();

    // Writes the default paths once; an existing file is left as it is.
    private void writePortPaths() {
        var file = new File(getFilesDir(), "port_paths.txt");
        if (file.exists()) {
            return;
        }
        var content = "user=" + new File(getFilesDir(), "user")
                + "\ncache=" + new File(getFilesDir(), "cache")
                + "\ndisc=" + new File(getFilesDir(), "disc.iso") + "\n";
        try (var out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged, and onCreate goes on.
            Log.w(TAG, "Could not write " + file, e);
        }
    }

    /**
     * On Android 11 and later this checks all-files access. Earlier versions check the
     * write-storage runtime permission. The state is read fresh on each call.
     */
    @SuppressWarnings("unused")
    public boolean hasStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("unused")
    public void requestStorageAccess() {
        // Runs on the UI thread because it shows a permission prompt or a settings page. It
        // returns at once, without waiting for the user's choice.
        runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_STORAGE);
                return;
            }

            try {
                // Tries the settings page for this package first. If no activity handles that
                // page, it falls back to the general all-files-access list.
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException fallback) {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No settings page for all files access", e);
                }
            }
        });
    }

    public void restartApp() {
        // Starts RestartActivity on the UI thread in a new task and passes this process id under
        // the key "pid".
        runOnUiThread(() -> {
            var restart = new Intent(this, RestartActivity.class);
            restart.putExtra("pid", android.os.Process.myPid());
            restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restart);
        });
    }

    @SuppressWarnings("unused")
    public void pickTexturePack(String folder) {
        runOnUiThread(() -> {
            // Refuses while a copy is running, so texturePackFolder cannot change under the copy
            // thread.
            if (texturePackCopying.get()) {
                nativeTexturePackStatus("A texture pack is still being copied.");
                return;
            }
            // The folder is stored before the picker opens, because the result arrives later in
            // onActivityResult with no folder of its own.
            texturePackFolder = folder;
            try {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .putExtra(SHOW_ADVANCED, true), REQUEST_TEXTURE_PACK);
            } catch (ActivityNotFoundException e) {
                nativeTexturePackStatus("This device has no folder picker.");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TEXTURE_PACK) {
            var tree = data != null && resultCode == RESULT_OK ? data.getData() : null;
            if (tree != null)
                copyTexturePack(tree);
            return;
        }
        var prefs = getSharedPreferences(DISC_PICK_PREFS, MODE_PRIVATE);
        // Integer.MIN_VALUE is the default when no request is stored. The stored code is removed
        // with a synchronous commit on any matching result, so a later result with the same code
        // is not caught again.
        if (prefs.getInt("request", Integer.MIN_VALUE) == requestCode) {
            prefs.edit().remove("request").commit();
            var uri = data != null && resultCode == RESULT_OK ? data.getData() : null;
            // No dialog is waiting for this pick any more; save the disc to a file instead.
            if (uri != null && !isFileDialogPending(requestCode)) {
                // Overwrites any URI saved earlier. When there is no URI, or a dialog is still
                // pending, control falls through to super.onActivityResult.
                try (var out = new FileOutputStream(new File(getFilesDir(), PENDING_DISC_FILE))) {
                    out.write(uri.toString().getBytes(StandardCharsets.UTF_8));
                    Log.i(TAG, "Kept a disc picked before the activity was recreated: " + uri);
                } catch (IOException e) {
                    Log.w(TAG, "Could not keep the disc picked before the activity was recreated", e);
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onFileDialogShown(String[] filters, boolean multiple, int requestCode) {
        var prefs = getSharedPreferences(DISC_PICK_PREFS, MODE_PRIVATE);
        var editor = prefs.edit();
        if (filters != null && filters.length > 0 && !multiple)
            editor.putInt("request", requestCode);
        else
            editor.remove("request");
        editor.commit();
    }

    private void copyTexturePack(Uri tree) {
        // compareAndSet lets only one caller start a thread. The finally block clears the flag on
        // every exit path, including the early return when nothing was copied.
        if (!texturePackCopying.compareAndSet(false, true))
            return;
        nativeTexturePackStatus("Copying the texture pack...");
        new Thread(() -> {
            var folder = texturePackFolder;
            var base = folder != null && !folder.isEmpty()
                    ? new File(folder) : getFilesDir();
            // With base /x, files land in /x/user_textures.partial, and that folder is renamed to
            // /x/user_textures.new only after at least one texture was copied.
            var partial = new File(base, "user_textures.partial");
            var dest = new File(base, "user_textures.new");
            try {
                // Copy into a partial folder first and rename it only once it is complete.
                deleteTree(partial);
                // A one-element array lets the recursive copy share and raise a single running
                // count.
                var copied = new int[1];
                copyDocumentTree(tree, DocumentsContract.getTreeDocumentId(tree), partial, copied);
                // When no textures are found, the staging folder is removed and any existing
                // user_textures.new is left untouched.
                if (copied[0] == 0) {
                    deleteTree(partial);
                    nativeTexturePackStatus("No .png or .dds textures in that folder; nothing changed.");
                    return;
                }
                deleteTree(dest);
                if (!partial.renameTo(dest))
                    throw new IOException("Failed to rename " + partial + " to " + dest);
                nativeTexturePackStatus(String.format(Locale.ROOT, "Copied %d textures.", copied[0]));
                nativeTexturePackReady();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Failed to copy the texture pack", e);
                deleteTree(partial);
                nativeTexturePackStatus("Copying the texture pack failed: " + e.getMessage());
            } finally {
                texturePackCopying.set(false);
            }
        }, "texture-pack-copy").start();
    }

    // Copies only .png and .dds files, keeping the folder layout.
    private void copyDocumentTree(Uri tree, String document, File dest, int[] copied)
            throws IOException {
        var children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, document);
        try (var cursor = getContentResolver().query(children,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (cursor == null)
                throw new IOException("Cannot list " + children);
            while (cursor.moveToNext()) {
                var id = cursor.getString(0);
                var name = cursor.getString(1);
                var mime = cursor.getString(2);
                // Skips empty names, dot entries and names containing a slash, so every target
                // stays directly inside dest.
                if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                        || name.contains("/"))
                    continue;
                var target = new File(dest, name);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    copyDocumentTree(tree, id, target, copied);
                    continue;
                }
                // The extension check ignores case, so "Wall.PNG" and "sky.DDS" are both copied.
                var lowerCase = name.toLowerCase(Locale.ROOT);
                if (!lowerCase.endsWith(".png") && !lowerCase.endsWith(".dds"))
                    continue;
                if (!dest.isDirectory() && !dest.mkdirs())
                    throw new IOException("Failed to create " + dest);
                var file = DocumentsContract.buildDocumentUriUsingTree(tree, id);
                try (var in = getContentResolver().openInputStream(file);
                        var out = new FileOutputStream(target)) {
                    if (in == null)
                        throw new IOException("Cannot open " + file);
                    var buffer = new byte[64 * 1024];
                    for (int read; (read = in.read(buffer)) != -1;)
                        out.write(buffer, 0, read);
                }
                copied[0]++;
                // Sends a progress message every 100 files, for example at 100, 200 and 300.
                if (copied[0] % 100 == 0) {
                    nativeTexturePackStatus(String.format(Locale.ROOT,
                            "Copying the texture pack... %d textures", copied[0]));
                }
            }
        }
    }

    /**
     * An empty list from AssetManager is treated as a file and copied, creating its parent folder
     * first. A non-empty list is treated as a folder: it is created and each child is copied
     * recursively with a "/"-joined asset path.
     */
    private void copyAssetTree(String asset, File dest) throws IOException {
        var children = getAssets().list(asset);
        if (children == null || children.length == 0) {
            var parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Failed to create " + parent);
            try (var in = getAssets().open(asset);
                    var out = new FileOutputStream(dest)) {
                var buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) != -1;)
                    out.write(buffer, 0, read);
            }
            return;
        }
        if (!dest.isDirectory() && !dest.mkdirs())
            throw new IOException("Failed to create " + dest);
        for (var child : children)
            copyAssetTree(asset + "/" + child, new File(dest, child));
    }

    /**
     * Deletes depth-first, because a folder can only be removed once it is empty. listFiles
     * returns null for plain files and missing paths, and any failed delete is ignored.
     */
    private static void deleteTree(File path) {
        var children = path.listFiles();
        if (children != null)
            for (var child : children)
                deleteTree(child);
        path.delete();
    }

    /**
     * Copies a PNG into a subfolder of the shared Pictures collection and deletes the source only
     * after the copy succeeded. It returns the relative path, for example
     * Pictures/<subfolder>/shot.png, or null on any failure.
     */
    @SuppressWarnings("unused")
    public String exportPhoto(String filePath) {
        var source = new File(filePath);
        var relativeDir = Environment.DIRECTORY_PICTURES + "/Metroid Prime 2";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                var resolver = getContentResolver();
                var values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, source.getName());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, relativeDir);
                // IS_PENDING=1 keeps the new item hidden from other apps until the write finishes;
                // the update that sets it back to 0 publishes it.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                var item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (item == null)
                    return null;
                try (var in = new FileInputStream(source);
                        var out = resolver.openOutputStream(item)) {
                    if (out == null)
                        throw new IOException("No stream for " + item);
                    copyStream(in, out);
                } catch (IOException e) {
                    // The half-written MediaStore row is deleted before the exception is rethrown,
                    // so no empty image is left behind.
                    resolver.delete(item, null, null);
                    throw e;
                }
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(item, values, null, null);
            } else {
                // Before Android 10 the file is written directly to the public Pictures directory.
                // The scanFile call then adds it to the media index.
                var directory = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "Metroid Prime 2");
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new IOException("Failed to create " + directory);
                var destination = new File(directory, source.getName());
                try (var in = new FileInputStream(source);
                        var out = new FileOutputStream(destination)) {
                    copyStream(in, out);
                }
                MediaScannerConnection.scanFile(this, new String[]{destination.getPath()},
                        new String[]{"image/png"}, null);
            }
            source.delete();
            return relativeDir + "/" + source.getName();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not move " + source + " to " + relativeDir, e);
            return null;
        }
    }

    /**
     * Copies in 64 KiB chunks until read returns -1. The streams are not closed here; the callers'
     * try-with-resources blocks close them.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        var buffer = new byte[64 * 1024];
        for (int read; (read = in.read(buffer)) != -1;)
            out.write(buffer, 0, read);
    }
}
