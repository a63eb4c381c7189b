/*
 * Smooths timestamped readings with a level-plus-linear-trend model. Each filter call predicts
 * from estimate and the per-millisecond trend since trendBaseTime. A reading more than 400 from
 * the prediction is an outlier; otherwise estimate and trend move toward it by rate-limited steps.
 * Enough close outliers make the model jump to the new reading. Both methods are synchronized on
 * the instance.
 */
package unnamed;

import kotlin.ranges.RangesKt;

public final class SmoothingFilter {
    public Double estimate;
    public double trend;
    public long trendBaseTime;
    public long lastTime;
    public int outlierCount;
    public Double outlierValue;
    /**
     * Starts at 0 until reset sets it to 3. While it is below 3, a single outlier causes a jump
     * and the trend is kept.
     */
    public int outlierThreshold;

    public final synchronized void reset() {
        this.estimate = null;
        this.trend = 0.0D;
        this.trendBaseTime = 0L;
        this.lastTime = 0L;
        this.outlierCount = 0;
        this.outlierValue = null;
        this.outlierThreshold = 3;
    }

    public final synchronized double filter(double data, long timestamp) {
        final Double estimate = this.estimate;
        // The first reading seeds the estimate with zero trend and is returned unchanged.
        if (estimate == null) {
            this.estimate = data;
            this.trend = 0.0D;
            this.trendBaseTime = timestamp;
            this.lastTime = timestamp;
            return data;
        } else {
            long deltaTime = timestamp - this.lastTime;
            // A repeated or earlier timestamp counts as 1 ms, so the per-second limits below never
            // use zero time.
            if (deltaTime < 1L) {
                deltaTime = 1L;
            }

            double deltaSeconds = (double) deltaTime / 1000.0D;
            // The prediction extrapolates from trendBaseTime, not lastTime. An estimate of 100
            // with trend 0.0001 and 5000 ms since the base predicts 100.5.
            double predicted = this.trend * (double) (timestamp - this.trendBaseTime) + estimate;
            double residual = data - predicted;
            if (Math.abs(residual) > 400.0D) {
                // Consecutive outliers close to each other are taken as a real jump
                if (this.outlierValue != null && Math.abs(data - this.outlierValue) < 400.0D / 2.0D) {
                    ++this.outlierCount;
                } else {
                    this.outlierCount = 1;
                    this.outlierValue = data;
                }

                // After an estimate near 100, readings 900, 950 and 980 stay within 200 of the
                // first outlier, 900, so the third one reaches 3 and becomes the new estimate.
                if (this.outlierCount >= this.outlierThreshold) {
                    boolean keepTrend = this.outlierThreshold < 3;
                    this.estimate = data;
                    if (!keepTrend) {
                        this.trend = 0.0D;
                    }

                    this.trendBaseTime = timestamp;
                    this.lastTime = timestamp;
                    this.outlierCount = 0;
                    this.outlierValue = null;
                    this.outlierThreshold = 3;
                    return data;
                } else {
                    // Below the threshold the prediction is returned and estimate and trend are
                    // left alone. Only lastTime moves, so the next step's elapsed time is short.
                    this.lastTime = timestamp;
                    return predicted;
                }
            } else {
                this.outlierCount = 0;
                this.outlierValue = null;
                // Estimate and trend follow the residual with rate-limited steps
                double target = 0.07D * residual + estimate;
                // The estimate may move at most 12 per second. A residual of 100 with readings 500
                // ms apart aims for a step of 7 but is capped at 6.
                double maxStep = 12.0D * deltaSeconds;
                double newEstimate = estimate + RangesKt.coerceIn(target - estimate, -maxStep, maxStep);
                // The trend target is held within ±0.0001 per ms, and the trend may change by at
                // most 2e-6 per second elapsed.
                double targetTrend = RangesKt.coerceIn(0.0025D * residual / deltaSeconds + this.trend, -0.0001D, 0.0001D);
                double maxTrendStep = 2e-06D * deltaSeconds;
                double trend = this.trend;
                double newTrend = trend + RangesKt.coerceIn(targetTrend - trend, -maxTrendStep, maxTrendStep);
                this.estimate = newEstimate;
                this.trend = newTrend;
                this.lastTime = timestamp;
                // The output extrapolates from trendBaseTime, which only seeding and an outlier
                // jump reset, so the trend term scales with all time since then.
                return newTrend * (double) (timestamp - this.trendBaseTime) + newEstimate;
            }
        }
    }
}
