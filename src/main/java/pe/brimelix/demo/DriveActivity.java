/*
 * Forwards at once to the intent from MainActivity.mapIntent(this, true), then finishes itself.
 */
package pe.brimelix.demo;

import android.app.Activity;
import android.os.Bundle;

public final class DriveActivity extends Activity {
    @Override protected void onCreate(Bundle s){super.onCreate(s); startActivity(MainActivity.mapIntent(this,true)); finish();}
}
