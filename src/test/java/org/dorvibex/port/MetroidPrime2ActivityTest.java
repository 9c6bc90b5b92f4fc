/*
 * Checks the game activity's own duties under Robolectric: the report it builds from the device's
 * memory and the previous run's exit record, memory warnings passed to the engine, the all-files
 * storage check and request, where a disc picked in the file dialog ends up, and moving a photo
 * into shared pictures. Each test launches the app through Launch and, where it compares calls,
 * clears ShadowLog after launch. It then reads the engine's calls back as the log lines tagged
 * "engine".
 */
package org.dorvibex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetroidPrime2ActivityTest {
    /**
     * Names the main process and, with ":restart" appended, the restart process; it also forms the
     * settings screen's package URI.
     */
    private final String packageName = RuntimeEnvironment.getApplication().getPackageName();
    private static final String[] ISO = { "iso" };
    /**
     * The URI that every disc-pick result carries; the tests expect it back unchanged, either as
     * the engine's selection or as the kept file's text.
     */
    private final Uri disc = Uri.parse("content://media/disc.iso");

    /** 8 GiB in all, 3 GiB available, threshold 256 MiB, low on memory. */
    private static ShadowActivityManager deviceMemory() {
        // Returns the shadow so a test can also add exit records and set the low-RAM flag on the
        // same manager.
        var manager = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(ActivityManager.class));
        var memory = new ActivityManager.MemoryInfo();
        // In KiB, as the warning lines print them: 3L << 30 bytes is 3145728 KiB and 256L << 20 is
        // 262144 KiB.
        memory.totalMem = 8L << 30;
        memory.availMem = 3L << 30;
        memory.threshold = 256L << 20;
        memory.lowMemory = true;
        manager.setMemoryInfo(memory);
        return manager;
    }

    @Test
    public void previousRunReportNamesOnlyTheMainProcessExit() {
        var manager = deviceMemory();
        manager.setIsLowRamDevice(true);
        // A record for the ":restart" process must not count, even a crash: with no record for the
        // main package, the report ends with "no exit record".
        manager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(packageName + ":restart")
                .setReason(ApplicationExitInfo.REASON_CRASH).build());
        Launch.launch();
        assertTrue(MetroidPrime2Activity.exitReport()
                .endsWith("\nport: previous run: no exit record"));

        // Seventy trace lines, frame 0 to frame 69; the report keeps them indented by two spaces
        // only up to frame 59, the 60th.
        var trace = new StringBuilder();
        for (int i = 0; i < 70; i++)
            trace.append("frame ").append(i).append('\n');
        // Pss and rss are given in KiB: 512 << 10 = 524288 KiB reads as 512 MiB, and 1 << 20 =
        // 1048576 KiB reads as 1024 MiB.
        manager.addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(packageName).setReason(ApplicationExitInfo.REASON_ANR)
                .setPss(512 << 10).setRss(1 << 20).setTraceInputStream(new ByteArrayInputStream(
                        trace.toString().getBytes(StandardCharsets.UTF_8))).build());
        // A second launch builds the report again, now finding the main package's ANR record.
        Launch.launch();

        var report = MetroidPrime2Activity.exitReport();
        assertTrue(report, report.startsWith("port: device memory: 8192 MiB, 3072 MiB available,"
                + " low-memory threshold 256 MiB"));
        assertTrue(report, report.contains(", not responding (ANR) (status 0, importance 0),"
                + " memory pss 512 MiB rss 1024 MiB"));
        assertTrue(report, report.endsWith("\n  frame 59")); // cut at 60 lines
        assertTrue(MetroidPrime2Activity.lowRamDevice());
    }

    @Test
    public void memoryWarningsReachTheEngineWithTheLevel() {
        deviceMemory();
        var activity = Launch.launch().get();
        // Drops the launch's own calls so that only the two warnings remain to compare.
        ShadowLog.clear();

        // TRIM_MEMORY_RUNNING_LOW has the value 10 and shows as level=10; onLowMemory has no level
        // and shows as -1. Both lines carry deviceMemory's figures.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onLowMemory();

        assertEquals(List.of(
                "nativeMemoryWarning level=10 avail=3145728 KiB threshold=262144 KiB low=true",
                "nativeMemoryWarning level=-1 avail=3145728 KiB threshold=262144 KiB low=true"),
                Launch.engineLog());
    }

    @Test
    public void storageAccessFollowsAllFilesAccess() {
        var activity = Launch.launch().get();
        ShadowEnvironment.addExternalDir("sdcard"); // the all-files check asks for one
        var appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
        // The app-op mode is keyed by uid and package, so it is set for this app's own uid and
        // name.
        int uid = activity.getApplicationInfo().uid;
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, packageName,
                AppOpsManager.MODE_IGNORED);
        assertFalse(activity.hasStorageAccess());
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, packageName,
                AppOpsManager.MODE_ALLOWED);
        assertTrue(activity.hasStorageAccess());

        // The request opens the system's all-files access screen for this package, not a runtime
        // permission dialog.
        activity.requestStorageAccess();

        var settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals(Uri.parse("package:" + packageName), settings.getData());
    }

    @Test
    public void discPickGoesToSdlOrIsKeptAcrossRecreation() throws IOException {
        var controller = Launch.launch();
        var activity = controller.get();
        // Where a disc pick is kept when SDL no longer waits for it.
        var kept = new File(activity.getFilesDir(), "pending_disc_uri");
        var result = new Intent().setData(disc);
        // While SDL's dialog waits, the result is SDL's.
        activity.showFileDialog(ISO, false, false, 7);
        ShadowLog.clear();
        // Request 7 is in SDL's pending set, so the result reaches nativeFileDialog with its one
        // URI.
        activity.onActivityResult(7, Activity.RESULT_OK, result);
        assertEquals(List.of("nativeFileDialog 7: 1 selected", "nativeFileDialog selected " + disc),
                Launch.engineLog());
        // A multi-file dialog clears the disc mark.
        activity.showFileDialog(ISO, false, false, 8);
        // Request 9 allows several files.
        activity.showFileDialog(ISO, true, false, 9);
        // The recreated activity starts with an empty pending set, since it is an instance field,
        // so the result for 8 is not SDL's; with the mark cleared by request 9, nothing is kept
        // either.
        controller.recreate().get().onActivityResult(8, Activity.RESULT_OK, result);
        assertFalse(kept.exists());

        // A single-file dialog on the current instance sets the disc mark again.
        controller.get().showFileDialog(ISO, false, false, 7);
        var recreated = controller.recreate().get();
        ShadowLog.clear();
        // No dialog is pending after recreation, so this result must go to the kept file and not
        // to the engine, as the two asserts check.
        recreated.onActivityResult(7, Activity.RESULT_OK, result);

        assertEquals(disc.toString(), Files.readString(kept.toPath()));
        assertEquals(List.of(), Launch.engineLog());
    }

    @Test
    public void photoMovesIntoPicturesThroughMediaStore() throws IOException {
        var activity = Launch.launch().get();
        var photo = new File(activity.getFilesDir(), "shot.png");
        byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        Files.write(photo.toPath(), bytes);

        // Expected to return the photo's path relative to shared storage, and to delete the
        // source.
        var path = activity.exportPhoto(photo.getPath());

        assertFalse(photo.exists());
        var images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        var resolver = activity.getContentResolver();
        try (var row = resolver.query(images, new String[] { MediaStore.Images.Media._ID,
                MediaStore.Images.Media.RELATIVE_PATH }, null, null, null)) {
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH may end with "/"; it is stripped so that folder + "/shot.png" can be
            // compared with what exportPhoto returned.
            var folder = row.getString(1).replaceAll("/$", "");
            assertTrue(folder, folder.startsWith("Pictures/"));
            assertEquals(folder + "/shot.png", path);
            // Reads the stored image back through the row's content URI to prove the bytes moved
            // intact.
            try (var in = resolver.openInputStream(ContentUris.withAppendedId(images, row.getLong(0)))) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
        }
        // A source that does not exist gives null.
        assertNull(activity.exportPhoto(new File(activity.getFilesDir(), "missing.png").getPath()));
    }
}
