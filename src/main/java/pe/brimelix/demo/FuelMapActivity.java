/*
 * Forwards its launch extras onto MainActivity's map intent, starts it, and closes itself.
 */
package pe.brimelix.demo;

import android.app.Activity;
import android.os.Bundle;

public final class FuelMapActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        startActivity(MainActivity.mapIntent(this, false).putExtras(getIntent()));
        finish();
    }
}
