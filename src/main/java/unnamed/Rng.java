package unnamed;

import java.util.Random;

/**
 * The random numbers ConstantTables2 reads into sizeC..sizeL; no caller's result depends on them.
 */
final class Rng {
    private static final Random random = new Random();

    static int next(int n) {
        return random.nextInt() % n;
    }
}
