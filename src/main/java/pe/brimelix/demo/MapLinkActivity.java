/*
 * Entry screen for VIEW intents carrying geo links: it parses the data with MapLink.parse, copies
 * the result as extras onto the map intent from MainActivity.mapIntent, then opens it and
 * finishes. A rejected link shows a toast and finishes without opening the map. Other actions open
 * the map without extras.
 */
package pe.brimelix.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/** Forwards geo links to the map screen. */
public final class MapLinkActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent incoming = getIntent();
        Intent routed = MainActivity.mapIntent(this, false);
        if (Intent.ACTION_VIEW.equals(incoming.getAction())) {
            MapLink link = MapLink.parse(incoming.getDataString());
            if (link == null) {
                Toast.makeText(this, "El enlace no tiene una ubicación válida.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Text-only links go as "address"; point links send the label plus latitude and
            // longitude.
            if (link.point == null) routed.putExtra("address", link.text);
            else routed.putExtra("destination_name", link.text)
                    .putExtra("latitude", link.point.lat).putExtra("longitude", link.point.lon);
        }
        startActivity(routed);
        finish();
    }
}
