/*
 * Frame that ignores length and interpolation and draws a pointed tip at the given centre. The
 * stored radius is 0.001 below the one passed in.
 */
package unnamed;

public final class RoundedTipShape extends Frame {
   public final float radius;

   public RoundedTipShape(float radius) {
      super(0);
      this.radius = radius - 0.001F;
   }

   // Two slanted lines meeting in a tip above the edge at the given centre.
   @Override
   public final void drawCurve(float length, float center, float interpolation, EdgePath path) {
      double tipRadius = this.radius;
      // Both values equal radius / √2, so each line slopes at 45°. For example, a radius of 10
      // gives 7.07 for both, a tip at y ≈ −4.14 and end points at y ≈ 2.93, 7.07 to each side.
      float halfChord = (float)(Math.sqrt(2.0) * tipRadius / 2.0);
      float quadWidth = (float)Math.sqrt(Math.pow(tipRadius, 2.0) - Math.pow(halfChord, 2.0));
      path.reset(center - halfChord, (float)-(Math.sqrt(2.0) * tipRadius - tipRadius) + quadWidth, 270.0F, 0.0F);
      path.lineTo(center, (float)-(Math.sqrt(2.0) * tipRadius - tipRadius));
      path.lineTo(center + halfChord, (float)-(Math.sqrt(2.0) * tipRadius - tipRadius) + quadWidth);
   }
}
