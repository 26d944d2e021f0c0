/*
 * Clamps a float or int into [min, max], returning min below the range and max above it.
 */
package unnamed;

public final class MathUtil {

    private MathUtil() {
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int clampInt(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
