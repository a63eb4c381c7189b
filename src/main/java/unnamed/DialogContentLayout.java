/*
 * Content frame for a dialog-style window. Key events and touches that start outside the frame go
 * to the DelegateHost before the frame's default handling.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.ContentFrameLayout;

public final class DialogContentLayout extends ContentFrameLayout{
    public final DelegateHost host;

    public DialogContentLayout(final DelegateHost host, final ThemedContext context){
        super(context);
        this.host = host;
    }

    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event){
        // The host sees each key event first, and the frame handles it only when the host returns
        // false.
        return this.host.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent event){
        // Only the initial press is tested, so a gesture that starts inside and is dragged out is
        // left alone.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            // A touch outside the bounds closes the panel
            if(x < -5 || y < -5 || x > this.getWidth() + 5 || y > this.getHeight() +
                    5){
                // A 5-pixel margin still counts as inside; y = -4 passes through. Panel 0 is
                // closed, and returning true consumes the gesture so children never receive this
                // press.
                this.host.closePanel(this.host.getPanelState(0), true);
                return true;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final void setBackgroundResource(final int resId){
        // Resolves the drawable through FontProviderRegistry with this view's context instead of
        // the framework lookup.
        this.setBackgroundDrawable(FontProviderRegistry.getDrawable(this.getContext(), resId));
    }
}
