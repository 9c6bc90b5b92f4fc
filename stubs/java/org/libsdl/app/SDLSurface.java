// Stand-in for SDL's Java surface: SDL itself is not served by any registry. A plain SurfaceView
// that the engine would render into; SDLActivity places it in its layout.
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
