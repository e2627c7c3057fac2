package l3;

import java.util.Random;

/**
 * Base class whose values are drawn from the {@link Random} returned by {@link #b()}.
 */
public abstract class a_2 extends c_2 {

    @Override
    public final int a() {
        // Each call draws a fresh value from b(), in the range 0 to 2147418111.
        return b().nextInt(2147418112);
    }

    /**
     * Gets the random instance that values are drawn from.
     *
     * @return the random instance to use
     */
    public abstract Random b();

}
