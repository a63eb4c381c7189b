/*
 * Implements RandomBase's API over a java.util.Random that subclasses supply through getRandom.
 * Every method except nextBits forwards straight to that Random.
 */
package unnamed;

import java.util.Random;

public abstract class RandomSource extends RandomBase {
    public RandomSource() {
        super(0);
    }

    /**
     * The argument is ignored; both constructors pass 0 to the base.
     */
    public RandomSource(int i) {
        super(0);
    }

    public abstract Random getRandom();

    // Upper bitCount bits of a random int, 0 when bitCount is 0
    @Override
    public final int nextBits(final int bitCount) {
        // -bitCount >> 31 is all ones for bitCount 1 to 32 and zero for 0 or negative values,
        // which masks the result. Without it, bitCount 0 would shift by 32, which Java treats as
        // 0, returning the whole int. With bitCount 3 the result is in 0 to 7.
        return -bitCount >> 31 & this.getRandom().nextInt() >>> 32 - bitCount;
    }

    @Override
    public final boolean nextBoolean() {
        return this.getRandom().nextBoolean();
    }

    @Override
    public final void nextBytes(final byte[] bytes) {
        this.getRandom().nextBytes(bytes);
    }

    @Override
    public final double nextDouble() {
        return this.getRandom().nextDouble();
    }

    @Override
    public final float nextFloat() {
        return this.getRandom().nextFloat();
    }

    @Override
    public final int nextInt() {
        return this.getRandom().nextInt();
    }

    @Override
    public final int nextIntUntil(final int until) {
        // java.util.Random throws IllegalArgumentException when until is zero or negative.
        return this.getRandom().nextInt(until);
    }

    @Override
    public final long nextLong() {
        return this.getRandom().nextLong();
    }
}
