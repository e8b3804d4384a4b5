/*
 * Splits a view into two camera boxes and a vehicle box. In landscape the camera boxes sit side by
 * side with the vehicle between them; in portrait they are stacked with the vehicle between them.
 * Each camera box is the largest 16:9 rectangle centred in its slot, and every size is kept at
 * least 1 pixel.
 */
package pe.brimelix.demo;

/** Lays out two 16:9 camera views and the vehicle area. */
final class SurroundLayout {
	private static final float IMAGE_ASPECT = 16f / 9f;

	final Bounds first, second, vehicle;

	private SurroundLayout(Bounds first, Bounds second, Bounds vehicle) {
		this.first = first;
		this.second = second;
		this.vehicle = vehicle;
	}

	static SurroundLayout measure(int width, int height, int captionReserve) {
		// The gap is 1.6% of the shorter side, and the caption reserve is capped at a tenth of the
		// height.
		int gap = Math.max(1, Math.round(Math.min(width, height) * .016f));
		int reserve = Math.min(captionReserve, Math.max(1, height / 10));
		SurroundLayout result;
		if (width >= height) {
			// For 1920×1080 with reserve 40: gap 17, wing min(422, 756) = 422, slots 732×1006 from
			// top 57, fitted to 732×412 at left 17 and top 354; the vehicle is 422 wide by 515
			// tall, centred at left 749 and top 282.
			int wing = Math.max(1, Math.min(Math.round(width * .22f),
					Math.round(height * .70f)));
			int slotWidth = Math.max(1, (width - wing - gap * 2) / 2);
			int slotHeight = Math.max(1, height - reserve - gap * 2);
			int top = reserve + gap;
			Bounds firstBounds = fit(gap, top, slotWidth, slotHeight);
			Bounds secondBounds = fit(width - slotWidth - gap, top,
					slotWidth, slotHeight);
			int vehicleHeight = Math.max(1, Math.min(height - gap * 2,
					Math.round(wing * 1.22f)));
			result = new SurroundLayout(firstBounds, secondBounds,
					new Bounds((width - wing) / 2, (height - vehicleHeight) / 2,
							wing, vehicleHeight));
		} else {
			// The vehicle banner is 26% of the height, but no more than 58% of the width; the rest
			// is split into two equal bands above and below it.
			int banner = Math.max(1, Math.min(Math.round(height * .26f),
					Math.round(width * .58f)));
			int band = Math.max(1, (height - banner - gap * 2) / 2);
			int slotHeight = Math.max(1, band - reserve - gap);
			int slotWidth = Math.max(1, width - gap * 2);
			Bounds firstBounds = fit(gap, gap + reserve, slotWidth, slotHeight);
			// The second slot begins its caption reserve below the top of the bottom band,
			// matching the first slot's offset.
			Bounds secondBounds = fit(gap, height - band + reserve, slotWidth, slotHeight);
			int vehicleWidth = Math.max(1, Math.min(slotWidth, Math.round(banner * 1.2f)));
			result = new SurroundLayout(firstBounds, secondBounds,
					new Bounds((width - vehicleWidth) / 2, (height - banner) / 2,
							vehicleWidth, banner));
		}
		return result;
	}

	private static Bounds fit(int left, int top, int width, int height) {
		// Width is first capped to what the height allows at 16:9, then height is capped to that
		// width, and the box is centred in the slot.
		int adjustedWidth = Math.max(1, Math.min(width, Math.round(height * IMAGE_ASPECT)));
		int adjustedHeight = Math.max(1, Math.min(height, Math.round(adjustedWidth / IMAGE_ASPECT)));
		return new Bounds(left + (width - adjustedWidth) / 2,
				top + (height - adjustedHeight) / 2,
				adjustedWidth, adjustedHeight);
	}

	static final class Bounds {
		final int left, top, width, height;

		Bounds(int left, int top, int width, int height) {
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
		}
	}
}
