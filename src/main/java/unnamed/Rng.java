/*
 * One java.util.Random, seeded when the class loads and shared through a static field.
 */
package unnamed;

import java.util.Random;

// The shared random source.
public final class Rng {
    public static Random random = new Random();
}
