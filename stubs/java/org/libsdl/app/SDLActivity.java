// Stand-in for SDL's Java side (SDLActivity): no registry serves SDL, and the game relies on hooks
// (onFileDialogShown, isFileDialogPending) of its own SDL build. It does for real what the game
// uses: loads the engine's libraries, lays out the surface, sets the window style and runs the
// engine's file dialog, whose result it hands to the engine.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static RelativeLayout mLayout;

    /** Request codes of the file dialogs whose result the engine still waits for. */
    private final Set<Integer> pendingFileDialogs = new HashSet<>();

    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (var library : getLibraries()) {
            System.loadLibrary(library);
            Log.i(TAG, "loaded library " + library);
        }
        mLayout = new RelativeLayout(this);
        mLayout.addView(createSDLSurface(this));
        setContentView(mLayout);
    }

    /** Fullscreen lays the content out behind the hidden system bars, so the insets reach it. */
    protected void setWindowStyle(boolean fullscreen) {
        getWindow().setDecorFitsSystemWindows(!fullscreen);
        var controller = getWindow().getInsetsController();
        if (controller == null)
            return;
        if (fullscreen)
            controller.hide(WindowInsets.Type.systemBars());
        else
            controller.show(WindowInsets.Type.systemBars());
    }

    /** Called by the engine: opens the document picker for a file to read or to write. */
    public void showFileDialog(String[] filters, boolean multiple, boolean forWrite,
            int requestCode) {
        var intent = new Intent(forWrite ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        startActivityForResult(intent, requestCode);
        pendingFileDialogs.add(requestCode);
        onFileDialogShown(filters, multiple, requestCode);
    }

    /** Hook for the game: a file dialog was shown with these filters. */
    protected void onFileDialogShown(String[] filters, boolean multiple, int requestCode) {
    }

    protected boolean isFileDialogPending(int requestCode) {
        return pendingFileDialogs.contains(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!pendingFileDialogs.remove(requestCode))
            return;
        String[] selected = {};
        if (resultCode == RESULT_OK && data != null) {
            var clips = data.getClipData();
            if (clips != null) {
                selected = new String[clips.getItemCount()];
                for (int i = 0; i < selected.length; i++)
                    selected[i] = clips.getItemAt(i).getUri().toString();
            } else if (data.getData() != null) {
                selected = new String[] { data.getData().toString() };
            }
        }
        nativeFileDialog(requestCode, selected);
    }

    private static native void nativeFileDialog(int requestCode, String[] selected);
}
