package org.dorvibex.port;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

/**
 * The on-screen controls, laid over SDL's layout: a movement stick and the pad's buttons, each
 * drawn from the glyph that the activity unpacked to files/textures/. Every press and release and
 * the stick's position go to the engine; each finger works on its own.
 */
public final class TouchControlsView extends View {
    /** Glyph names; a button's number for the engine is its index here. The stick comes last. */
    private static final String[] GLYPHS = { "a", "b", "x", "y", "l", "r", "z", "start", "stick" };
    private static final int STICK = GLYPHS.length - 1;
    private static final int NONE = -1;

    private final Bitmap[] glyphs = new Bitmap[GLYPHS.length];
    private final RectF[] bounds = new RectF[GLYPHS.length];
    /** Which control each finger, by pointer id, holds; a held control is drawn pressed. */
    private final SparseIntArray pointerControls = new SparseIntArray();
    private final Paint idlePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pressedPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF drawn = new RectF();
    /** The stick's position, x right and y down, each from -1 to 1. */
    private float stickX, stickY;

    public TouchControlsView(Context context) {
        super(context);
        var textures = new File(context.getFilesDir(), "textures");
        for (int i = 0; i < GLYPHS.length; i++) {
            glyphs[i] = BitmapFactory.decodeFile(new File(textures, GLYPHS[i] + ".png").getPath());
            bounds[i] = new RectF();
        }
        // Controls at rest are faint, so the game shows through; a pressed one is drawn solid.
        idlePaint.setAlpha(110);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        float unit = Math.min(width, height) / 8f;
        // A, B, X and Y in a diamond at the bottom right: A right, B below, X above, Y left.
        place(0, width - unit, height - 2 * unit, unit / 2);
        place(1, width - 2 * unit, height - unit, unit / 2);
        place(2, width - 2 * unit, height - 3 * unit, unit / 2);
        place(3, width - 3 * unit, height - 2 * unit, unit / 2);
        // L at the top left, R and Z below it at the top right, Start at the bottom centre.
        place(4, unit, unit, unit / 2);
        place(5, width - unit, unit, unit / 2);
        place(6, width - unit, 2 * unit, unit / 2);
        place(7, width / 2f, height - unit, unit / 2);
        place(STICK, 2 * unit, height - 2 * unit, 1.2f * unit);
    }

    private void place(int control, float centerX, float centerY, float radius) {
        bounds[control].set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < GLYPHS.length; i++) {
            if (glyphs[i] == null)
                continue;
            drawn.set(bounds[i]);
            // The stick's glyph follows the finger by up to a quarter of its size.
            if (i == STICK)
                drawn.offset(stickX * drawn.width() / 4, stickY * drawn.height() / 4);
            canvas.drawBitmap(glyphs[i], null, drawn, pointerControls.indexOfValue(i) >= 0 ? pressedPaint : idlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        int pointer = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int control = controlAt(event.getX(index), event.getY(index));
                // A first finger that misses every control is left to SDL's surface below.
                if (control == NONE)
                    return event.getActionMasked() != MotionEvent.ACTION_DOWN;
                pointerControls.put(pointer, control);
                if (control == STICK)
                    moveStick(event.getX(index), event.getY(index));
                else
                    nativeTouchButton(control, true);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++)
                    if (pointerControls.get(event.getPointerId(i), NONE) == STICK)
                        moveStick(event.getX(i), event.getY(i));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                release(pointerControls.get(pointer, NONE));
                pointerControls.delete(pointer);
                break;
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < pointerControls.size(); i++)
                    release(pointerControls.valueAt(i));
                pointerControls.clear();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    private int controlAt(float x, float y) {
        for (int i = 0; i < GLYPHS.length; i++)
            if (bounds[i].contains(x, y))
                return i;
        return NONE;
    }

    private void moveStick(float x, float y) {
        var stick = bounds[STICK];
        float dx = (x - stick.centerX()) / (stick.width() / 2);
        float dy = (y - stick.centerY()) / (stick.height() / 2);
        // Past the rim the stick stays on it, in the finger's direction.
        float length = (float) Math.hypot(dx, dy);
        if (length > 1) {
            dx /= length;
            dy /= length;
        }
        stickX = dx;
        stickY = dy;
        nativeTouchStick(dx, dy);
    }

    private void release(int control) {
        if (control == NONE)
            return;
        if (control == STICK) {
            stickX = 0;
            stickY = 0;
            nativeTouchStick(0, 0);
        } else {
            nativeTouchButton(control, false);
        }
    }

    private static native void nativeTouchButton(int button, boolean pressed);
    private static native void nativeTouchStick(float x, float y);
}
