/*
 * Draws a round indicator of the selected camera view: a dark disc, a translucent 62-degree wedge
 * aimed at the selected side, three guide rings and a centered vehicle image. For surround and
 * model views, a tint over the whole disc replaces the wedge. select stores the view and
 * invalidates, so the next onDraw repaints with it.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Arc indicator that visually shows which camera or viewpoint is active. */
final class ManeuverView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final RectF bounds = new RectF();
  private final Bitmap car;
  private CameraSource.View selected = CameraSource.View.FRONT;

  ManeuverView(Context context) {
    super(context);
    car = BitmapFactory.decodeResource(getResources(), R.drawable.vehicle_top);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  void select(CameraSource.View view) {
    selected = view;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float centerX = getWidth() / 2f;
    float centerY = getHeight() / 2f;
    // Uses 86% of half the shorter side, so a 200x300 view gives radius 86.
    float radius = Math.min(centerX, centerY) * 0.86f;
    float sweep = 62f;
    bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xff0E1822);
    canvas.drawCircle(centerX, centerY, radius, paint);

    paint.setColor(0x3B5FE6C7);
    if (selected == CameraSource.View.SURROUND || selected == CameraSource.View.MODEL) {
      canvas.drawCircle(centerX, centerY, radius, paint);
    } else {
      float start;
      switch (selected) {
        case LEFT -> start = 180f;
        case REAR -> start = 90f;
        case RIGHT -> start = 0f;
        // Canvas angles start at three o'clock and run clockwise, so 270 points up; FRONT and any
        // other view get the top wedge.
        default -> start = 270f;
      }
      // Subtracting half the sweep centers the wedge, so LEFT spans 149 to 211 degrees.
      canvas.drawArc(bounds, start - sweep / 2f, sweep, true, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(0xff5FE6C7);
      paint.setStrokeWidth(3f);
      canvas.drawArc(bounds, start - sweep / 2f, sweep, false, paint);
    }

    // Style is reset here because the surround branch leaves it as FILL.
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.5f);
    paint.setColor(0x52649B9C);
    canvas.drawCircle(centerX, centerY, radius, paint);
    canvas.drawCircle(centerX, centerY, radius * 0.68f, paint);
    canvas.drawCircle(centerX, centerY, radius * 0.36f, paint);

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.WHITE);
    float carHeight = radius * 1.26f;
    // Keeps the bitmap's aspect ratio; bounds is reused as the destination rectangle.
    float carWidth = carHeight * car.getWidth() / car.getHeight();
    bounds.set(centerX - carWidth / 2f, centerY - carHeight / 2f, centerX + carWidth / 2f, centerY + carHeight / 2f);
    canvas.drawBitmap(car, null, bounds, paint);
  }
}
