/*
 * Frame whose interpolate ignores rightOffset and passes leftOffset, with 0.4 and 1.0, to
 * AnimationMath.lerp.
 */
package unnamed;

public final class EaseOutCurve extends Frame {
   @Override
   public final float interpolate(float leftOffset, float rightOffset) {
      return AnimationMath.lerp(0.4F, 1.0F, leftOffset);
   }

   public EaseOutCurve(int id) {
      super(id);
   }
}
