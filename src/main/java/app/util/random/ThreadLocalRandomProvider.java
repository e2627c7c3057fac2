package app.util.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Returns the calling thread's ThreadLocalRandom; it should be used on that thread only.
 */
public final class ThreadLocalRandomProvider extends l3.a_2 {
    @Override
    public final Random b() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        return current;
    }
}
