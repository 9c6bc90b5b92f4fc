package org.dorvibex.port;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Starts the app under Robolectric as Android would, through its launcher intent, with the log on
 * stdout: mvn -q test -Dtest=Launch. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws IOException {
        ShadowLog.stream = System.out;
        var activity = launch().get();
        var files = activity.getFilesDir();
        var glyphs = new File(files, "textures").list();
        Arrays.sort(glyphs);
        System.out.println("port_paths.txt:\n"
                + Files.readString(new File(files, "port_paths.txt").toPath())
                + "glyphs in files/textures: " + String.join(" ", glyphs)
                + "\nprevious-run report:\n" + MetroidPrime2Activity.exitReport()
                + "\ntouch controls over SDL's layout: " + touchControls(activity));
    }

    /** Launches the activity that the launcher intent names, up to resumed and visible. */
    static ActivityController<? extends MetroidPrime2Activity> launch() {
        var app = RuntimeEnvironment.getApplication();
        var intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            var activity = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(MetroidPrime2Activity.class);
            return Robolectric.buildActivity(activity, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The touch controls in SDL's layout, or null. */
    static TouchControlsView touchControls(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        var sdlLayout = (ViewGroup) content.getChildAt(0);
        for (int i = 0; i < sdlLayout.getChildCount(); i++)
            if (sdlLayout.getChildAt(i) instanceof TouchControlsView view)
                return view;
        return null;
    }

    /** What the engine stand-in received, a line a call. */
    static List<String> engineLog() {
        return ShadowLog.getLogsForTag("engine").stream().map(item -> item.msg)
                .collect(Collectors.toList());
    }
}
