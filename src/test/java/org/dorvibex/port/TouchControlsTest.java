/*
 * Feeds touch events to the on-screen controls and checks the engine calls they cause: a
 * two-finger press and release of A and B, a stick pushed past its rim and let go, and a first
 * finger that misses every control, which the view must leave unhandled. The points are computed
 * with the view's own layout rule, so they sit at the controls' centres whatever size Robolectric
 * gives the view.
 */
package org.dorvibex.port;

import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    @Test
    public void pressesReleasesAndTheStickReachTheEngine() {
        var view = Launch.touchControls(Launch.launch().get());
        float width = view.getWidth(), height = view.getHeight();
        // The same unit as onSizeChanged, so these are the centres of A, B and the stick.
        float unit = Math.min(width, height) / 8;
        float[] buttonA = { width - unit, height - 2 * unit };
        float[] buttonB = { width - 2 * unit, height - unit };
        float[] stick = { 2 * unit, height - 2 * unit };
        // Drops the launch's calls so that only the touches' calls are compared.
        ShadowLog.clear();

        touch(view, MotionEvent.ACTION_DOWN, buttonA);
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT makes index 1, the second finger with id 1, the
        // one that goes down, on B.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, buttonA, buttonB);
        // B is lifted first, so its release comes before A's.
        touch(view, MotionEvent.ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, buttonA, buttonB);
        touch(view, MotionEvent.ACTION_UP, buttonA);
        // Touching the stick's centre sends 0.00 0.00.
        touch(view, MotionEvent.ACTION_DOWN, stick);
        // The stick's radius is 1.2 units, so 5 units to the right gives dx of about 4.17, which
        // is pulled back onto the rim as 1.00 0.00.
        touch(view, MotionEvent.ACTION_MOVE, new float[] { stick[0] + 5 * unit, stick[1] });
        touch(view, MotionEvent.ACTION_UP, stick);
        // A first finger away from every control is left to SDL's surface.
        assertFalse(touch(view, MotionEvent.ACTION_DOWN, new float[] { width / 2, height / 2 }));

        assertEquals(List.of("nativeTouchButton 0 pressed", "nativeTouchButton 1 pressed",
                "nativeTouchButton 1 released", "nativeTouchButton 0 released",
                "nativeTouchStick 0.00 0.00", "nativeTouchStick 1.00 0.00",
                "nativeTouchStick 0.00 0.00"), Launch.engineLog());
    }

    /** Sends one event with a finger, by pointer id in order, at each point. */
    private static boolean touch(View view, int action, float[]... points) {
        var properties = new MotionEvent.PointerProperties[points.length];
        var coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids follow the order of the points, so a pointer's index equals its id.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // Times are 0; meta state, button state, device, edge flags, source and flags are 0, and
        // precision is 1. The result tells whether the view took the event.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points.length, properties,
                coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
