package app.util.random;

import java.util.Random;

/**
 * Base class whose values are drawn from the {@link Random} returned by {@link #getImpl()}.
 */
public abstract class AbstractPlatformRandom extends kotlin.random.Random {

    @Override
    public final int nextInt() {
        // Each call draws a fresh value from getImpl(), in the range 0 to 2147418111.
        return getImpl().nextInt(2147418112);
    }

    /**
     * Gets the random instance that values are drawn from.
     *
     * @return the random instance to use
     */
    public abstract Random getImpl();

    @Override
    public final int nextBits(int bitCount) {
        // The upper bitCount bits of one draw; 0 when bitCount is 0.
        return (getImpl().nextInt() >>> (32 - bitCount)) & (-bitCount >> 31);
    }

}
