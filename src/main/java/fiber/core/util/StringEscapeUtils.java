package fiber.core.util;

/**
 * Java-style escaping of strings, as in commons-lang.
 */
public class StringEscapeUtils extends org.apache.commons.lang.StringEscapeUtils {
}
