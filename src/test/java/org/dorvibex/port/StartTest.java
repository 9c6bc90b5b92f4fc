/*
 * Checks what a first start sets up in the app's files directory: the paths file, the glyphs
 * unpacked from assets, the touch-control view in SDL's layout and the insets sent to the engine.
 * It also checks that a later start keeps a paths file that is already there.
 */
package org.dorvibex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void startWritesPathsOnceUnpacksGlyphsAndAddsControls() throws IOException {
        var textures = new File(files, "textures");
        assertTrue(textures.mkdirs());
        // Planted before launch: old.png has no asset and must go, and a.png holds stale text that
        // must be replaced, because the unpacked names must equal the asset names exactly and
        // a.png's bytes must match the asset.
        Files.writeString(new File(textures, "old.png").toPath(), "old");
        Files.writeString(new File(textures, "a.png").toPath(), "stale");

        var controller = Launch.launch();
        var activity = controller.get();

        var paths = new File(files, "port_paths.txt").toPath();
        assertEquals(List.of("user=" + files + "/user", "cache=" + files + "/cache",
                "disc=" + files + "/disc.iso"), Files.readAllLines(paths));
        var assets = activity.getAssets().list("textures");
        var unpacked = textures.list();
        Arrays.sort(assets);
        Arrays.sort(unpacked);
        assertArrayEquals(assets, unpacked);
        try (var glyph = activity.getAssets().open("textures/a.png")) {
            assertArrayEquals(glyph.readAllBytes(), Files.readAllBytes(new File(textures, "a.png").toPath()));
        }
        assertNotNull(Launch.touchControls(activity));
        // The insets sent at start are all zero in this test's window.
        assertTrue(Launch.engineLog().contains("nativeDrawInsets 0 0 0 0"));

        // Changes the paths file by hand; recreation must leave it as written, so the file is
        // created only when it is missing.
        Files.writeString(paths, "user=/sdcard/game\n");
        controller.recreate();
        assertEquals("user=/sdcard/game\n", Files.readString(paths));
    }
}
