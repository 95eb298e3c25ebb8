package fiber.core.util;

/**
 * String helpers, as in commons-lang.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
}
