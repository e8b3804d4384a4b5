package pe.brimelix.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry point for the assist gesture: shows the running drive session, or
 * brings the main screen to the front when no session is active.
 */
public final class AssistEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Any other action just finishes without showing anything.
        if (Intent.ACTION_ASSIST.equals(getIntent().getAction())) {
            if (DriveService.active()) {
                DriveService.show(this);
            } else {
                // REORDER_TO_FRONT brings an existing MainActivity in the task forward rather than
                // stacking a new one.
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        }
        // Finishes in every case, because this activity has no screen of its own.
        finish();
    }
}
