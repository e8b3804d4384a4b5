package pe.brimelix.demo;

/** Picks the fore/aft and lateral camera views for a heading. */
final class SurroundFrame {
	private static final float SEAM_DEGREES = 5.0F;
	final float degrees;
	final CameraSource.View primary, foreAft, lateral;

	private SurroundFrame(float degrees, CameraSource.View foreAft, CameraSource.View lateral) {
		this.degrees = degrees;
		this.foreAft = foreAft;
		this.lateral = lateral;
		double offset = Math.abs(MapRotation.shortestTurn(0d, degrees));
		// The fore/aft view is primary when the heading is within 45° of straight ahead or behind.
		// Otherwise the lateral view is primary.
		primary = offset <= 45d || offset >= 135d ? foreAft : lateral;
	}

	static SurroundFrame at(float dial, SurroundFrame previous) {
		// Normalize the dial to a heading in [0, 360); near a seam the previous view is kept.
		float heading = ((dial % 360f) + 360f) % 360f;
		CameraSource.View fore = heading >= 90f && heading < 270f
				? CameraSource.View.REAR : CameraSource.View.FRONT;
		CameraSource.View side = heading <= 180f
				? CameraSource.View.RIGHT : CameraSource.View.LEFT;
		if (previous != null) {
			if (Math.abs(Math.abs(MapRotation.shortestTurn(0d, heading)) - 90d) < SEAM_DEGREES)
				fore = previous.foreAft;
			if (Math.abs(MapRotation.shortestTurn(0d, heading)) < SEAM_DEGREES
					|| Math.abs(MapRotation.shortestTurn(180d, heading)) < SEAM_DEGREES)
				side = previous.lateral;
		}
		return new SurroundFrame(heading, fore, side);
	}
}
