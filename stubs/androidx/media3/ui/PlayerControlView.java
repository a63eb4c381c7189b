// Compile-only stand-in for media3's PlayerControlView as the copy in PlayerControlListener.java uses it.
package androidx.media3.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Formatter;

import unnamed.ControlsLayoutManager;
import unnamed.Lock;
import unnamed.TimelineWindow;

/**
 * Every method throws UnsupportedOperationException and the constructor sets no field, unlike
 * media3's PlayerControlView, which builds and updates its playback controls.
 */
public class PlayerControlView extends FrameLayout {
    public TextView O;
    public StringBuilder Q;
    public Formatter R;
    public TimelineWindow T;
    public boolean z0, y0, x0, I0;
    public int C0;
    public Lock s0;
    public ControlsLayoutManager c;
    public ImageView H;
    public View M, L, K, x, y, z, A, B, E, F;
    public Object q, r, s, t;

    public PlayerControlView(Context context) {
        super(context);
    }

    public void e(Object adapter, View anchor) {
        throw new UnsupportedOperationException();
    }

    public void l() {
        throw new UnsupportedOperationException();
    }

    public void m() {
        throw new UnsupportedOperationException();
    }

    public void n() {
        throw new UnsupportedOperationException();
    }

    public void o() {
        throw new UnsupportedOperationException();
    }

    public void p() {
        throw new UnsupportedOperationException();
    }

    public void r() {
        throw new UnsupportedOperationException();
    }

    public void s() {
        throw new UnsupportedOperationException();
    }

    public void t() {
        throw new UnsupportedOperationException();
    }
}
