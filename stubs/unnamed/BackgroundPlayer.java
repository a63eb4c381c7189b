// Stand-in for media3's ExoPlayerImpl: compile-only as the copy in PlayerControlListener.java calls it, and the app's video player, handing on to android.media.MediaPlayer.
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import androidx.media3.common.PlaybackException;
import androidx.media3.ui.PlayerView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The media3 surface the zones use (playback states 1 idle, 2 buffering, 3 ready, 4 ended; seek,
 * play-when-ready, volume, speed, listeners) over one {@link MediaPlayer}. Every listener call is
 * posted to the handler of the thread that built the player, so a listener added right after a
 * call still hears what that call caused.
 */
public class BackgroundPlayer extends SeekablePlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;
    /** media3's C.TIME_UNSET. */
    public static final long TIME_UNSET = -9223372036854775807L;
    private static final String TAG = "BackgroundPlayer";

    /**
     * Playback never reads these fields, so completion always ends in STATE_ENDED, whereas media3
     * loops under REPEAT_MODE_ONE or REPEAT_MODE_ALL.
     */
    public int repeatMode;
    public boolean shuffleModeEnabled;
    public final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    private final Handler handler;
    private MediaPlayer mediaPlayer;
    private MediaSourceFactory.Source source;
    private AudioConfig audioConfig = AudioConfig.DEFAULT;
    private PlayerView videoView;
    private SurfaceHolder surfaceHolder;
    private boolean hasSurface;
    private int state = STATE_IDLE;
    private boolean prepared;
    private boolean released;
    private boolean playWhenReady;
    private boolean started;
    private boolean firstFrameReported;
    /** Target of a seek not yet completed (or asked before prepare), else -1. */
    private long seekTargetMs = -1L;
    private long durationMs = TIME_UNSET;
    private float volume = 1f;
    private float speed = 1f;

    /**
     * Both arguments are ignored, while media3 takes its renderers, track selection and looper
     * from its builder.
     */
    public BackgroundPlayer(Context context, PlayerConfig config) {
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public Timeline getCurrentTimeline() {
        throw new UnsupportedOperationException();
    }

    public int getPlaybackState() {
        return state;
    }

    public void verifyApplicationThread() {
        throw new UnsupportedOperationException();
    }

    // Members the copies in ActionRunnable.kt (kind 7) and DispatchRunnable.kt (task 2) use.
    public int pendingOperationAcks;
    public int pendingDiscontinuityReason;
    public int pendingChangeReason;
    public boolean pendingDiscontinuity;
    public int maskingIndex;
    public long maskingPosition;
    public PlaybackInfo playbackInfo;
    public List<Object> entries;
    public Default period;

    public void updatePlaybackInfo(PlaybackInfo info, int timelineChangeReason, int playWhenReadyChangeReason,
            boolean positionDiscontinuity, int positionDiscontinuityReason, long discontinuityWindowStartPositionUs,
            int oldMaskingMediaItemIndex, boolean repeatCurrentMediaItem) {
        throw new UnsupportedOperationException();
    }

    public Timeline currentState() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws, whereas media3 stores the mode and notifies listeners.
     */
    public void setRepeatMode(int repeatMode) {
        throw new UnsupportedOperationException();
    }

    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        throw new UnsupportedOperationException();
    }

    /**
     * This applies only at the next prepare, so a player that is already prepared keeps its old
     * attributes, while media3 applies new ones at once.
     */
    public void setAudioAttributes(AudioConfig config) {
        audioConfig = config;
    }

    /**
     * Once prepare has created a MediaPlayer, a new source is stored but never played, unlike
     * media3, which replaces the playlist.
     */
    public void setMediaSource(MediaSourceFactory.Source source) {
        this.source = source;
    }

    /** Opens the source and prepares it asynchronously: idle -> buffering -> ready (or an error). */
    public void prepare() {
        // After an error the state is idle but the MediaPlayer remains, so a second prepare does
        // nothing, while media3 prepares again.
        if (released || mediaPlayer != null || source == null) return;
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnInfoListener(this);
        mp.setOnSeekCompleteListener(this);
        mp.setOnVideoSizeChangedListener(this);
        setState(STATE_BUFFERING);
        try {
            mp.setAudioAttributes(audioConfig.toPlatform());
            // Only the URI's path reaches MediaPlayer, so only local file URIs play, where media3
            // also loads network URIs.
            mp.setDataSource(source.uri.getPath());
            mp.setVolume(volume, volume);
            if (hasSurface) mp.setDisplay(surfaceHolder);
            mp.prepareAsync();
        } catch (Exception e) {
            fail("Cannot open " + source.uri + ": " + e, e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updatePlaying();
    }

    /** media3's seekTo(mediaItemIndex, positionMs); there is only one item here. */
    public void seekTo(int mediaItemIndex, long positionMs) {
        // mediaItemIndex is ignored, while media3 seeks into the item it names.
        long target = Math.max(0L, positionMs);
        seekTargetMs = target;
        if (!prepared || released) return; // applied once prepared
        try {
            setState(STATE_BUFFERING);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(target, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo((int) target);
            }
        } catch (IllegalStateException e) {
            seekTargetMs = -1L;
            setState(STATE_READY);
        }
    }

    public long getCurrentPosition() {
        if (seekTargetMs >= 0) return seekTargetMs;
        if (state == STATE_ENDED && durationMs > 0) return durationMs;
        if (!prepared || released) return 0L;
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0L;
        }
    }

    /** The media's duration in ms, or TIME_UNSET until it is prepared. */
    public long getDuration() {
        return durationMs;
    }

    public void setVolumeLevel(float level) {
        volume = Math.max(0f, Math.min(1f, level));
        if (mediaPlayer == null || released) return;
        try {
            mediaPlayer.setVolume(volume, volume);
        } catch (IllegalStateException e) {
            Log.w(TAG, "setVolume: " + e);
        }
    }

    /** Sets the playback speed (media3's setPlaybackParameters); applied while playing. */
    public void setPlaybackParameters(PlaybackParameters setting) {
        speed = setting.speed > 0f ? setting.speed : 1f;
        if (started) applySpeed();
    }

    public void release() {
        if (released) return;
        released = true;
        handler.removeCallbacksAndMessages(this);
        setVideoView(null);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "release: " + e);
            }
            mediaPlayer = null;
        }
        prepared = false;
        started = false;
        state = STATE_IDLE;
    }

    /** Renders into view's surface (null: no surface); the view reports sizes back. Called by PlayerView.setPlayer. */
    public void setVideoView(PlayerView view) {
        if (videoView == view) return;
        if (surfaceHolder != null) surfaceHolder.removeCallback(this);
        videoView = view;
        surfaceHolder = view == null ? null : view.surfaceView.getHolder();
        boolean valid = false;
        if (surfaceHolder != null && !released) {
            surfaceHolder.addCallback(this);
            Surface surface = surfaceHolder.getSurface();
            valid = surface != null && surface.isValid();
        }
        attachSurface(valid);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        attachSurface(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        attachSurface(false);
    }

    private void attachSurface(boolean valid) {
        hasSurface = valid;
        if (mediaPlayer == null || released) return;
        try {
            mediaPlayer.setDisplay(valid ? surfaceHolder : null);
        } catch (RuntimeException e) {
            Log.w(TAG, "setDisplay: " + e);
        }
        if (valid && videoView != null && mediaPlayer.getVideoWidth() > 0) {
            videoView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (released || mp != mediaPlayer) return;
        prepared = true;
        int d = mp.getDuration();
        durationMs = d > 0 ? d : TIME_UNSET;
        if (seekTargetMs > 0) {
            seekTo(0, seekTargetMs); // ready once the seek completes
        } else {
            seekTargetMs = -1L;
            setState(STATE_READY);
        }
        updatePlaying();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (released || mp != mediaPlayer) return;
        seekTargetMs = -1L;
        if (state == STATE_BUFFERING) setState(STATE_READY);
        updatePlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (released || mp != mediaPlayer) return;
        started = false;
        seekTargetMs = -1L;
        setState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (released || mp != mediaPlayer) return true;
        fail("MediaPlayer error what=" + what + " extra=" + extra, null);
        return true; // handled: no OnCompletion follows
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) reportFirstFrame();
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (videoView != null && width > 0 && height > 0) videoView.setVideoSize(width, height);
    }

    /** Starts or pauses the MediaPlayer to match playWhenReady once it is ready. */
    private void updatePlaying() {
        if (!prepared || released || state != STATE_READY) return;
        try {
            if (playWhenReady && !started) {
                mediaPlayer.start();
                started = true;
                if (speed != 1f) applySpeed();
                // Without a surface no frame is rendered or reported: playback itself counts.
                if (!hasSurface) reportFirstFrame();
            } else if (!playWhenReady && started) {
                mediaPlayer.pause();
                started = false;
            }
        } catch (IllegalStateException e) {
            fail("Cannot start " + source.uri + ": " + e, e);
        }
    }

    private void applySpeed() {
        if (mediaPlayer == null || released) return;
        try {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (RuntimeException e) {
            Log.w(TAG, "setPlaybackParams: " + e);
        }
    }

    /**
     * Fires at most once per player, whereas media3 reports a rendered first frame again after
     * each seek or surface change.
     */
    private void reportFirstFrame() {
        if (firstFrameReported) return;
        firstFrameReported = true;
        post(() -> {
            for (PlayerListener l : listeners) l.onFirstFrame();
        });
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        post(() -> {
            for (PlayerListener l : listeners) l.onStateChanged(newState);
        });
    }

    /**
     * Only onPlayerError is posted, and the state drops to idle without onStateChanged, while
     * media3 reports both the idle state and the error.
     */
    private void fail(String message, Throwable cause) {
        Log.w(TAG, message);
        state = STATE_IDLE;
        started = false;
        PlaybackException error = new PlaybackException(message, cause);
        post(() -> {
            for (PlayerListener l : listeners) l.onPlayerError(error);
        });
    }

    /** Posts a listener call, tagged with this player so release() drops what is still pending. */
    private void post(Runnable r) {
        handler.postAtTime(() -> {
            if (!released) r.run();
        }, this, android.os.SystemClock.uptimeMillis());
    }
}
