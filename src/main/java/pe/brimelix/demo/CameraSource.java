/*
 * Maps each camera view to a label, a raw video resource, a reply name and an azimuth in degrees,
 * and exposes URI lookups for clips. Demo builds android.resource URIs from the package name and a
 * raw resource id.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.net.Uri;

/** Supplies the video URIs for each camera view. */
interface CameraSource {

    enum View {
        FRONT("Delantera", R.raw.camera_front, "camera_front", 0),
        RIGHT("Derecha", R.raw.camera_right, "camera_right", 90),
        REAR("Trasera", R.raw.camera_rear, "camera_rear", 180),
        LEFT("Izquierda", R.raw.camera_left, "camera_left", 270),
        /**
         * -1 marks views with no single direction; MODEL reuses the surround clip and reply name.
         */
        SURROUND("Cenital", R.raw.camera_surround, "camera_surround", -1),
        MODEL("JAC 360°", R.raw.camera_surround, "camera_surround", -1);

        final String label;
        final int video;
        final String reply;
        final int azimuth;

        View(String label, int video, String reply, int azimuth) {
            this.label = label;
            this.video = video;
            this.reply = reply;
            this.azimuth = azimuth;
        }
    }

    Uri clipFor(View view);

    Uri reverseOverview(boolean landscape);

    Uri orbitAtlas();

    final class Demo implements CameraSource {
        private final String uriPrefix;

        Demo(Context context) {
            // Each URI is this prefix followed by the numeric raw resource id.
            uriPrefix = "android.resource://" + context.getPackageName() + "/";
        }

        @Override
        public Uri clipFor(View view) {
            return Uri.parse(uriPrefix + view.video);
        }

        @Override
        public Uri reverseOverview(boolean landscape) {
            return Uri.parse(uriPrefix + (landscape ? R.raw.camera_reverse_split
                    : R.raw.camera_reverse_portrait));
        }

        @Override
        public Uri orbitAtlas() {
            return Uri.parse(uriPrefix + R.raw.camera_orbit_atlas);
        }
    }
}
