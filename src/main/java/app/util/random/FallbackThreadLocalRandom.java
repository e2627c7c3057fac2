package app.util.random;

import java.util.Random;

/**
 * Takes its random number generator from the storage in {@link #implStorage}.
 */
public final class FallbackThreadLocalRandom extends AbstractPlatformRandom {

    public final ThreadLocal<Random> implStorage = ThreadLocal.withInitial(Random::new);

    /**
     * @return the Random instance held by the storage
     */
    @Override
    public final Random getImpl() {
        return implStorage.get();
    }

}
