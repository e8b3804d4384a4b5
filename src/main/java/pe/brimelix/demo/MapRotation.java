/*
 * Holds one angle normalized into [-180, 180) with cached cosine and sine for rotating between
 * map-plane and screen-plane offsets. mapX and mapY apply the inverse of screenX and screenY.
 * halfWidth and halfHeight give half the bounding box of a width-by-height rectangle turned by the
 * angle.
 */
package pe.brimelix.demo;

/** Immutable map-plane rotation. */
final class MapRotation {
    static final MapRotation NORTH = new MapRotation(0);

    final float degrees;
    private final double cos, sin;

    MapRotation(double requestedDegrees) {
        degrees = (float) shortestTurn(0, requestedDegrees);
        double rad = Math.toRadians(degrees);
        cos = Math.cos(rad);
        sin = Math.sin(rad);
    }

    double screenX(double mapX, double mapY) { return cos * mapX - sin * mapY; }
    double screenY(double mapX, double mapY) { return sin * mapX + cos * mapY; }
    double mapX(double screenX, double screenY) { return cos * screenX + sin * screenY; }
    double mapY(double screenX, double screenY) { return cos * screenY - sin * screenX; }
    double halfWidth(double width, double height) { return (Math.abs(cos) * width + Math.abs(sin) * height) / 2; }
    double halfHeight(double width, double height) { return (Math.abs(sin) * width + Math.abs(cos) * height) / 2; }

    /** Signed shortest angular movement in [-180, 180). */
    static double shortestTurn(double from, double to) {
        // The +360 then % 360 keeps the value non-negative before shifting back. For example,
        // shortestTurn(170, -170) gives -160 % 360 = -160, then 200, then 20.
        return ((to - from + 180) % 360 + 360) % 360 - 180;
    }
}
