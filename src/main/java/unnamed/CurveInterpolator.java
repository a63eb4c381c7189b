/*
 * Runs an animation's input fraction through an EasingCurve and narrows the double result to
 * float.
 */
package unnamed;

import android.view.animation.Interpolator;

public final class CurveInterpolator implements Interpolator{
    public final int mode;
    public final EasingCurve curve;

    public CurveInterpolator(EasingCurve curve, int mode){
        this.mode = mode;
        this.curve = curve;
    }

    @Override
    public final float getInterpolation(final float f){
        double result;

        // All three branches make the same call, so mode is stored but does not change the output:
        // with f = 0.5, every mode returns curve.evaluate(0.5) as a float.
        switch(this.mode){
            case 0:{
                result = this.curve.evaluate(f);
                break;
            }
            case 1:{
                result = this.curve.evaluate(f);
                break;
            }
            default:{
                result = this.curve.evaluate(f);
                break;
            }
        }

        return (float) result;
    }
}
