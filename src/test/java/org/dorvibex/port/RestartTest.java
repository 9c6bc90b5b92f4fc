/*
 * Follows a restart across both activities: restartApp must start RestartActivity with the game's
 * pid in the "pid" extra, and RestartActivity, created from that same intent, must kill that pid,
 * start the game activity in a new task and finish.
 */
package org.dorvibex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    @Test
    public void restartEndsTheGameProcessAndStartsTheGameAgain() {
        // A fixed positive pid lets the extra and the kill be checked; the pid must be above 0 or
        // RestartActivity kills nothing.
        ShadowProcess.setPid(4242);
        var activity = Launch.launch().get();

        activity.restartApp();
        var restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(4242, restart.getIntExtra("pid", 0));

        // Creating is enough, because RestartActivity does all its work in onCreate.
        var restarter = Robolectric.buildActivity(RestartActivity.class, restart).create().get();
        assertTrue(ShadowProcess.wasKilled(4242));
        var again = shadowOf(restarter).getNextStartedActivity();
        assertEquals(MetroidPrime2Activity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(restarter.isFinishing());
    }
}
