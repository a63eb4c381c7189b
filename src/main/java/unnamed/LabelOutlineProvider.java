/*
 * Gives a view a rounded-rectangle outline the size of the MotionLabel it holds, with the type
 * chosen at construction selecting how the corner radius is found. Width and height are read from
 * the label on each call, so the outline follows later size changes.
 */
package unnamed;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.constraintlayout.utils.widget.MotionLabel;

public final class LabelOutlineProvider extends ViewOutlineProvider {
   public final int type;
   public final MotionLabel label;

   public LabelOutlineProvider(MotionLabel label, int type) {
      super();
      this.type = type;
      this.label = label;
   }

   @Override
   public final void getOutline(View view, Outline outline) {
      switch (this.type) {
         case 0: {
            // Corner radius relative to the shorter side.
            MotionLabel label = this.label;
            int width = label.getWidth();
            int height = label.getHeight();
            // For example, a 200×80 label with q of 0.5 gets a radius of 80 × 0.5 / 2 = 20 px.
            outline.setRoundRect(0, 0, width, height, Math.min(width, height) * label.q / 2.0F);
            return;
         }
         default: {
            MotionLabel label = this.label;
            // Any type other than 0 uses the label's r directly as the radius.
            outline.setRoundRect(0, 0, label.getWidth(), label.getHeight(), label.r);
            return;
         }
      }
   }
}
