package l3;

import java.util.Random;

/**
 * Takes its random number generator from the storage in {@link #c}.
 */
public final class b_2 extends a_2 {

    public final ThreadLocal<Random> c = ThreadLocal.withInitial(Random::new);

    /**
     * @return the Random instance held by the storage
     */
    @Override
    public final Random b() {
        // Throws ClassCastException if the storage holds anything other than a Random.
        return (Random) c.get();
    }

}
