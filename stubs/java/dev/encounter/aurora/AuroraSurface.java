// Stand-in for the renderer's surface (the Aurora renderer is not rebuilt here): SDL's surface as it is.
package dev.encounter.aurora;

import android.content.Context;

import org.libsdl.app.SDLSurface;

public class AuroraSurface extends SDLSurface {
    public AuroraSurface(Context context) {
        super(context);
    }
}
