package org.dorvibex.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

/**
 * Runs in a process of its own (":restart" in the manifest): ends the game's process, whose pid
 * comes in the "pid" extra, starts the game again as a new task and finishes.
 */
public final class RestartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 or less would signal a whole process group, so a missing pid ends nothing.
        int pid = getIntent().getIntExtra("pid", 0);
        if (pid > 0)
            Process.killProcess(pid);
        startActivity(new Intent(this, MetroidPrime2Activity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
