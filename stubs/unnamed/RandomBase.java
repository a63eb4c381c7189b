// Compile-only stand-in for kotlin's random.Random as the copy in RandomSource.java extends it.
package unnamed;

public abstract class RandomBase {
    public RandomBase(int unused) {
    }

    public abstract int nextBits(int bitCount);

    /**
     * These are abstract here, unlike Kotlin's Random, where only nextBits is abstract and the
     * others default to values built from it.
     */
    public abstract boolean nextBoolean();

    public abstract void nextBytes(byte[] bytes);

    public abstract double nextDouble();

    public abstract float nextFloat();

    public abstract int nextInt();

    public abstract int nextIntUntil(int until);

    public abstract long nextLong();
}
