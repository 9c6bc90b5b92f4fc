// Stand-in for an outside SDK's entry point, which is not served by any registry: show does
// nothing but log that it was called.
package org.apkvision.port135419;

import android.app.Activity;
import android.util.Log;

public final class Entry {
    private Entry() {
    }

    public static void show(Activity activity) {
        Log.i("Entry", "shown for " + activity.getLocalClassName());
    }
}
