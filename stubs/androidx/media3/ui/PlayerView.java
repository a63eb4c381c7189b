// Stand-in for media3's PlayerView: a SurfaceView for a BackgroundPlayer, sized by the video's aspect and resizeMode.
package androidx.media3.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import unnamed.BackgroundPlayer;

public class PlayerView extends FrameLayout {
    /** Fit the whole video inside the view (letterbox). */
    public static final int RESIZE_MODE_FIT = 0;
    /** Cover the view, cropping what overflows. */
    public static final int RESIZE_MODE_ZOOM = 4;

    public final SurfaceView surfaceView;
    private BackgroundPlayer player;
    private int resizeMode = RESIZE_MODE_FIT;
    private int videoWidth;
    private int videoHeight;

    public PlayerView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public BackgroundPlayer getPlayer() {
        return player;
    }

    /** Binds a player to this view's surface (and unbinds the previous one), like media3's PlayerView. */
    public void setPlayer(BackgroundPlayer player) {
        if (this.player == player) return;
        if (this.player != null) this.player.setVideoView(null);
        this.player = player;
        videoWidth = 0;
        videoHeight = 0;
        if (player != null) player.setVideoView(this);
        requestLayout();
    }

    public int getResizeMode() {
        return resizeMode;
    }

    /**
     * Every value but RESIZE_MODE_ZOOM lays out as FIT here, so media3's FILL, FIXED_WIDTH and
     * FIXED_HEIGHT modes are not honoured.
     */
    public void setResizeMode(int resizeMode) {
        if (this.resizeMode == resizeMode) return;
        this.resizeMode = resizeMode;
        requestLayout();
    }

    /** Called by the bound player when the video's size becomes known. */
    public void setVideoSize(int width, int height) {
        if (width == videoWidth && height == videoHeight) return;
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (w <= 0 || h <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
        float viewAspect = (float) w / h;
        float videoAspect = (float) videoWidth / videoHeight;
        // FIT shrinks the side that overflows; ZOOM grows the side that falls short.
        boolean wider = videoAspect > viewAspect;
        int sw = w;
        int sh = h;
        if (resizeMode == RESIZE_MODE_ZOOM ? !wider : wider) {
            sh = Math.round(w / videoAspect);
        } else {
            sw = Math.round(h * videoAspect);
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(sw, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(sh, MeasureSpec.EXACTLY));
    }
}
