/*
 * Holds the shared screen choice: reverse mode, the chosen view and the orbit azimuth. Opening
 * REAR enters reverse mode, and any other view leaves it.
 */
package pe.brimelix.demo;

final class ParkingState {
    boolean reverse = true;
    CameraSource.View view = CameraSource.View.REAR;
    float azimuth;

    void open(CameraSource.View requested) {
        reverse = requested == CameraSource.View.REAR;
        select(requested);
    }

    void select(CameraSource.View requested) {
        view = requested;
    }

    void orbit(float degrees) {
        // Wraps any angle into the range 0 to 360, so 450 becomes 90.
        azimuth = ((degrees % 360f) + 360f) % 360f;
    }
}
