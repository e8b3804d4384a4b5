/*
 * Plays a video URI on this TextureView through a MediaPlayer that exists only while both a source
 * and a surface are present. show and clear set the source, the surface callbacks supply or drop
 * the Surface, and open() rebuilds the player when either changes. setPlaybackActive stores the
 * wanted play state, which the prepared callback applies later. Status text reads the loading
 * message while waiting, clears after the first rendered frame, and shows the error message on
 * failure. Each player listener first checks that it belongs to the current player, so late events
 * from a released player change nothing.
 */
package pe.brimelix.demo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Plays a muted, looping camera clip, scaled to fit the view without
 * distortion, and reports loading and error text through the status callback.
 */
final class CameraPreview extends TextureView
        implements TextureView.SurfaceTextureListener {
    private final Consumer<String> status;

    private Surface surface;
    private MediaPlayer player;
    private Uri source;
    /**
     * Wanted play state, which may differ from what the player is doing.
     */
    private boolean playing;
    private boolean prepared;
    private boolean waitingForFrame;

    CameraPreview(Context context, Consumer<String> status) {
        super(context);
        this.status = status;
        setSurfaceTextureListener(this);
    }

    void show(Uri uri) {
        // The same URI is not reopened while a player exists, or while no surface exists yet,
        // because the surface callback will open it. After an error leaves the player null, the
        // same URI retries.
        if (uri.equals(source) && (surface == null || player != null)) return;
        source = uri;
        open();
    }

    void clear() {
        source = null;
        releasePlayer();
        status.accept("");
    }

    void setPlaybackActive(boolean active) {
        if (playing == active) return;
        playing = active;
        // Before preparation the wish is only stored; the prepared listener starts playback if it
        // is still wanted.
        if (!prepared || player == null) return;
        try {
            if (playing) player.start();
            else if (player.isPlaying()) player.pause();
        } catch (IllegalStateException failure) {
            showError();
        }
    }

    private void open() {
        releasePlayer();
        if (source == null) return;
        waitingForFrame = true;
        // Loading text appears even without a surface, so the view shows it while waiting for the
        // texture.
        status.accept("Cargando vista…");
        if (surface == null || source == null) return;
        player = new MediaPlayer();
        try {
            player.setSurface(surface);
            player.setDataSource(getContext(), source);
            player.setVolume(0, 0);
            player.setOnPreparedListener(prepared -> {
                // Ignores preparation of a player that has since been released or replaced.
                if (this.player != prepared) return;
                this.prepared = true;
                fitVideo(prepared.getVideoWidth(), prepared.getVideoHeight());
                prepared.setLooping(true);
                if (playing) {
                    try {
                        prepared.start();
                    } catch (IllegalStateException failure) {
                        showError();
                    }
                }
            });
            player.setOnInfoListener((reporting, what, extra) -> {
                if (player == reporting
                        && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    firstFrame();
                }
                return false;
            });
            player.setOnVideoSizeChangedListener((resized, width, height) -> {
                if (player == resized) fitVideo(width, height);
            });
            player.setOnErrorListener((failed, what, extra) -> {
                if (player == failed) showError();
                // Returning true marks the error handled, so the player does not go on to report
                // completion.
                return true;
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException failure) {
            showError();
        }
    }

    private void fitVideo(int videoWidth, int videoHeight) {
        int width = getWidth();
        int height = getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) return;
        // Fits the whole video inside the view. With a 1000x500 view and 1920x1080 video the scale
        // is 0.463, drawing 889x500. The matrix scales x by 0.889 and y by 1.0 about the centre,
        // which undoes the default stretch and leaves side bars.
        float scale = Math.min((float) width / videoWidth,
                (float) height / videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(videoWidth * scale / width, videoHeight * scale / height,
                width / 2f, height / 2f);
        setTransform(matrix);
    }

    private void showError() {
        releasePlayer();
        status.accept("No pude reproducir esta vista. Elige otra cámara.");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (prepared && player != null) fitVideo(player.getVideoWidth(), player.getVideoHeight());
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        close();
        // Returning true lets the TextureView release the SurfaceTexture now that the player and
        // Surface are gone.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // A fallback that clears the loading text when frames arrive even if the rendering-start
        // info event does not.
        if (prepared && playing) firstFrame();
    }

    private void firstFrame() {
        if (!waitingForFrame) return;
        waitingForFrame = false;
        status.accept("");
    }

    private void releasePlayer() {
        // The flags reset even when no player exists, so a stale loading state cannot clear the
        // next status.
        prepared = false;
        waitingForFrame = false;
        if (player == null) return;
        player.release();
        player = null;
    }

    void close() {
        releasePlayer();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
