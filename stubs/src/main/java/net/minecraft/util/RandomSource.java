// Stand-in for Minecraft's RandomSource: a seedable random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216335_(long seed) {
        return new Simple(new Random(seed));
    }

    void m_188584_(long seed);

    /** A number in [0, bound). */
    int m_188503_(int bound);

    record Simple(Random random) implements RandomSource {
        @Override
        public void m_188584_(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }
    }
}
