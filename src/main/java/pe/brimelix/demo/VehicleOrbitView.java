/*
 * Plays a muted, looping video into a TextureView that stays under the drawing, copies each new
 * frame into a bitmap, and draws two quarter tiles of that bitmap plus a top-down vehicle marker
 * over a solid background. The constructor opens the MediaPlayer and prepares it asynchronously.
 * The prepared listener sizes the bitmap and starts playback if setPlaybackActive(true) came
 * first. onSurfaceTextureUpdated then fills the bitmap and fires the ready callback on the first
 * copy. Drawing needs both a layout from onSizeChanged and a frame from orient(), and drags only
 * report requested azimuths until orient() is called back.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * The 360° view: two cameras of the vehicle side by side (or stacked) around a top view of the
 * vehicle, cut from one muted, looping atlas clip.
 *
 * <p>The atlas is a single video split into a 2x2 grid of equal 16:9 tiles, one per camera:
 * top-left FRONT, top-right RIGHT, bottom-left REAR, bottom-right LEFT, i.e. tile
 * azimuth / 90 in reading order (the bundled camera_orbit_atlas is 320x180 with 160x90 tiles).
 * The clip plays into a full-size TextureView that stays under the drawing; after each new
 * frame its picture is copied with getBitmap, and the tiles of frame.foreAft and frame.lateral
 * are drawn into SurroundLayout's first and second boxes.
 *
 * <p>A horizontal swipe reports a requested azimuth through the orbit callback; the view turns
 * only when orient() is called back. A failure while opening the clip throws from the
 * constructor; later playback failures post the failure callback, once.
 */
final class VehicleOrbitView extends FrameLayout implements TextureView.SurfaceTextureListener {
    private static final int BACKGROUND = 0xFF070E17;
    private static final int PANEL = 0xFF142330;
    private static final int MINT = 0xFF60E6C8;
    /** A swipe across the whole width turns the view by half a circle. */
    private static final float DEGREES_PER_WIDTH = 180f;

    interface Listener {
        void onOrbit(float degrees);
    }

    private final Listener onOrbit;
    private final Runnable onReady;
    private final Runnable onFailure;
    /**
     * Failure callbacks are posted here so they run later on the main thread, never inside the
     * call that failed; close() removes whatever is still queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Kept apart from paint, whose alpha would otherwise fade the tiles. */
    private final Paint picture = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused on every draw instead of allocated: tile is the source rectangle in the atlas bitmap,
     * and box is the destination on screen and also the wedge's square in vehicle().
     */
    private final Rect tile = new Rect();
    private final RectF box = new RectF();
    private final TextureView atlas;
    private final Drawable vehicle;
    private final float density;
    private final int touchSlop;

    private MediaPlayer player;
    private Surface surface;
    /**
     * Created in the prepared listener once the video size is known, then overwritten in place by
     * each frame copy; null until then.
     */
    private Bitmap tiles;
    private SurroundFrame frame;
    private SurroundLayout layout;
    /**
     * The wanted playback state, which may be set before the player is prepared.
     */
    private boolean playing;
    /**
     * True only between preparation and release; every call into the player outside the listeners
     * checks it.
     */
    private boolean prepared;
    /**
     * Set after the first frame copy; until then camera() paints plain panels instead of tiles.
     */
    private boolean pictured;
    /**
     * Guards onReady so it runs once, on the first copied frame.
     */
    private boolean ready;
    /**
     * Guards onFailure so it is posted at most once.
     */
    private boolean failed;
    private boolean closed;
    private boolean dragging;
    private float downX;
    private float downY;
    /**
     * The azimuth at the moment the drag started, the base that every requested angle is computed
     * from.
     */
    private float dragAzimuth;

    VehicleOrbitView(Context context, Uri source, Listener onOrbit,
                     Runnable onReady, Runnable onFailure) {
        super(context);
        this.onOrbit = onOrbit;
        this.onReady = onReady;
        this.onFailure = onFailure;
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        vehicle = context.getDrawable(R.drawable.vehicle_top);
        atlas = new TextureView(context);
        atlas.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        atlas.setSurfaceTextureListener(this);
        // Kept drawn at full size, only covered, so that its layer keeps receiving frames.
        addView(atlas, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        player = new MediaPlayer();
        try {
            player.setDataSource(context, source);
            player.setVolume(0, 0);
            player.setOnPreparedListener(prepared -> {
                // Callbacks from a released player are ignored, as in CameraPreview.
                if (player != prepared) return;
                this.prepared = true;
                // The copy is scaled to the bitmap, so an unknown video size falls back to 320x180.
                int width = prepared.getVideoWidth();
                int height = prepared.getVideoHeight();
                // Each side is checked on its own: a 320x180 clip gives a 320x180 bitmap with
                // 160x90 tiles, and a reported side of 0 or 1 falls back to 320 or 180 for that
                // side only.
                tiles = Bitmap.createBitmap(width > 1 ? width : 320, height > 1 ? height : 180,
                        Bitmap.Config.ARGB_8888);
                prepared.setLooping(true);
                // Starts only if setPlaybackActive(true) arrived before preparation; a failed
                // start goes through fail() like any player error.
                if (playing) {
                    try {
                        prepared.start();
                    } catch (IllegalStateException failure) {
                        fail();
                    }
                }
            });
            player.setOnErrorListener((broken, what, extra) -> {
                // Errors from a player already released are ignored; returning true tells
                // MediaPlayer the error was handled, so no completion callback follows.
                if (player == broken) fail();
                return true;
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException failure) {
            // Releases the half set up player before throwing, so nothing keeps the clip open and
            // the caller gets no view.
            releasePlayer();
            throw new IllegalStateException("Orbit atlas cannot be opened: " + source, failure);
        }
    }

    void orient(SurroundFrame next) {
        frame = next;
        invalidate();
    }

    /**
     * The wanted state is stored even before preparation, and the prepared listener starts
     * playback then.
     */
    void setPlaybackActive(boolean active) {
        // Repeated calls with the same value do nothing, so the player is never started or paused
        // twice in a row.
        if (playing == active) return;
        playing = active;
        // Before preparation, or after release, only the wanted state is kept.
        if (!prepared || player == null) return;
        try {
            if (playing) player.start();
            else if (player.isPlaying()) player.pause();
        } catch (IllegalStateException failure) {
            fail();
        }
    }

    /** Releases the player and surface; callbacks still queued are dropped. */
    void close() {
        // Set first, so touch, frame and failure callbacks that arrive during or after release
        // stop reporting.
        closed = true;
        // Drops a failure callback that fail() already posted.
        main.removeCallbacksAndMessages(null);
        releasePlayer();
        releaseSurface();
    }

    /**
     * Math.max(1, ...) keeps the layout from being measured with a zero side, and 31 dp becomes
     * pixels through the display density: 31 px at density 1, 93 px at density 3.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The same layout and reserve as the captions drawn over this view.
        layout = SurroundLayout.measure(Math.max(1, width), Math.max(1, height),
                Math.round(density * 31f));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Covers the raw atlas drawn by the child.
        canvas.drawColor(BACKGROUND);
        // Nothing but the background is drawn before the first size change and the first orient()
        // call.
        if (frame == null || layout == null) return;
        camera(canvas, frame.foreAft, layout.first);
        camera(canvas, frame.lateral, layout.second);
        vehicle(canvas, layout.vehicle);
    }

    private void camera(Canvas canvas, CameraSource.View camera, SurroundLayout.Bounds bounds) {
        box.set(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height);
        paint.setStyle(Paint.Style.FILL);
        // Tiles are drawn only after a frame has been copied; before that each box is a flat
        // panel.
        if (pictured && tiles != null) {
            // FRONT 0 → tile 0, RIGHT 90 → 1, REAR 180 → 2, LEFT 270 → 3, in reading order.
            int index = camera.azimuth / 90;
            // A tile is half the bitmap in each direction, so the source rectangle follows the
            // bitmap's size. Example with a 320x180 bitmap: RIGHT has azimuth 90, so index 1,
            // column 1 % 2 = 1 and row 1 / 2 = 0, which gives the tile (160, 0, 320, 90).
            int width = tiles.getWidth() / 2;
            int height = tiles.getHeight() / 2;
            tile.set(index % 2 * width, index / 2 * height,
                    (index % 2 + 1) * width, (index / 2 + 1) * height);
            // The tile is scaled to fill the box, with bitmap filtering smoothing the stretch.
            canvas.drawBitmap(tiles, tile, box, picture);
        } else {
            paint.setColor(PANEL);
            canvas.drawRect(box, paint);
        }
        // Compared by identity: only the camera object that is the frame's primary gets the
        // outline.
        if (frame.primary != camera) return;
        // The main camera is framed in mint.
        paint.setStyle(Paint.Style.STROKE);
        // At least 2 px, and 2 dp on denser screens.
        paint.setStrokeWidth(Math.max(2f, density * 2f));
        paint.setColor(MINT);
        canvas.drawRect(box, paint);
        // Restores FILL so the next panel or wedge is filled, not outlined.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the vehicle nose up inside the captions' heading ring, over a quarter-circle wedge
     * that the frame's degrees turn toward the viewed side.
     */
    private void vehicle(Canvas canvas, SurroundLayout.Bounds bounds) {
        float centerX = bounds.left + bounds.width / 2f;
        float centerY = bounds.top + bounds.height / 2f;
        // The radius is 45% of the shorter side, so the wedge stays inside the bounds with a
        // margin.
        float radius = Math.min(bounds.width, bounds.height) * 0.45f;
        paint.setColor(0x3360E6C8);
        box.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Canvas angles start at 3 o'clock, so heading 0 (up) is -90.
        canvas.drawArc(box, frame.degrees - 135f, 90f, true, paint);
        // The wedge is still drawn when the drawable could not be loaded.
        if (vehicle == null) return;
        float height = radius * 1.5f;
        // Height is fixed at 1.5 radii and width follows the drawable's own aspect, or 0.5 when it
        // reports no size. Example: 200x200 bounds give a radius of 90 and a height of 135, and
        // with the fallback aspect a width of 67.5, centered on the bounds.
        float aspect = vehicle.getIntrinsicWidth() > 0 && vehicle.getIntrinsicHeight() > 0
                ? (float) vehicle.getIntrinsicWidth() / vehicle.getIntrinsicHeight() : 0.5f;
        float width = height * aspect;
        vehicle.setBounds(Math.round(centerX - width / 2f), Math.round(centerY - height / 2f),
                Math.round(centerX + width / 2f), Math.round(centerY + height / 2f));
        vehicle.draw(canvas);
    }

    /**
     * A drag to the left asks to look further right: the request is the azimuth at the start of
     * the drag plus the drag distance in degrees.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for DOWN is what makes this view receive the MOVE and UP events
                // of the same gesture.
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // A drag begins only once the finger has moved more than the touch slop
                // horizontally, and further horizontally than vertically; mostly vertical moves
                // never start one.
                if (!dragging && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    // Starts from here so that the view does not jump by the slop.
                    downX = event.getX();
                    dx = 0f;
                    // Before any orient() call, drags start from 0°.
                    dragAzimuth = frame == null ? 0f : frame.degrees;
                    ViewParent parent = getParent();
                    // Keeps a scrolling parent from taking the rest of the gesture once the drag
                    // has begun.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                }
                if (dragging && !closed) {
                    // Example: with a width of 300 px and the finger 200 px left of the drag
                    // start, dx = -200, so the request is dragAzimuth + 200 * 180 / 300 =
                    // dragAzimuth + 120. The width is at least 1 so a view with no size cannot
                    // divide by zero, and the result is not wrapped to any range.
                    onOrbit.onOrbit(dragAzimuth - dx * DEGREES_PER_WIDTH / Math.max(1, getWidth()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A new drag needs a new DOWN and a fresh slop crossing.
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Drops any earlier wrapper before wrapping the new texture, so only one Surface is held.
        releaseSurface();
        surface = new Surface(texture);
        // setSurface is allowed in every player state.
        if (player != null) player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    /** The player is kept; a later onSurfaceTextureAvailable gives it a new surface. */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Detaches the player first so it stops rendering into the surface being released.
        if (player != null) player.setSurface(null);
        releaseSurface();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // Frames that arrive before preparation, or after release has cleared prepared, are
        // ignored.
        if (!prepared || tiles == null) return;
        // Copies the whole atlas, scaled to the bitmap; the tiles are cut from it when drawing.
        atlas.getBitmap(tiles);
        // From here dispatchDraw draws tiles; the redraw is posted for the next animation frame
        // rather than drawn from this callback.
        pictured = true;
        postInvalidateOnAnimation();
        // onReady runs directly, not posted, and never after close().
        if (ready || closed) return;
        ready = true;
        onReady.run();
    }

    /** Posted, never run from the constructor, and at most once. */
    private void fail() {
        // The player is released on every failure, even a repeated one or one after close(); only
        // the callback is guarded.
        releasePlayer();
        if (failed || closed) return;
        failed = true;
        main.post(() -> {
            // Checked again when the post runs, in case close() came in between.
            if (!closed) onFailure.run();
        });
    }

    private void releasePlayer() {
        // Cleared before the null check, so a later surface update or setPlaybackActive never
        // touches a released player.
        prepared = false;
        if (player == null) return;
        player.release();
        player = null;
    }

    private void releaseSurface() {
        if (surface == null) return;
        surface.release();
        surface = null;
    }
}
