package fiber.core.util;

/**
 * Null-safe equality.
 */
public class EqualityUtil {

    /**
     * True when both are null or a equals b.
     */
    public static boolean areEquivalent(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
