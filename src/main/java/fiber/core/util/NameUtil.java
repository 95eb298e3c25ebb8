package fiber.core.util;

import fiber.core.api.Definition;

/**
 * Name utility helper class where names are a sequence of words and the ways they are represented.
 */
public class NameUtil {
    // Type of name.
    public enum NameType {
        GENERAL, ENTITY, SERVICE, PROPERTY, FUNCTION, PARAMETER
    }

    private static final String STYLE_STRING = "style";
    private static final String SERVICE_STRING = "service";
    private static final String ENTITY_STRING = "entity";
    private static final String VIEW_STRING = "view";
    public static final String DEFAULT_NAME = "_default_";

    /**
     * Unqualify a name.
     *
     * @param s Qualified name.
     * @return Unqualified name.
     */
    public static String unqualify(String s) {
        int lastDot = s.lastIndexOf('.');
        // "a.b.C" gives "C". A name without a dot comes back unchanged.
        return lastDot >= 0 ? s.substring(lastDot + 1) : s;
    }

    /**
     * Qualifier portion of name.
     *
     * @param s Qualified name.
     * @return Qualifier part (empty string if no qualifier).
     */
    public static String qualifier(String s) {
        int lastDot = s.lastIndexOf('.');
        // "a.b.C" gives "a.b".
        return lastDot >=0 ? s.substring(0, lastDot) : "";
    }

    /**
     * Get file stem from a file path.
     *
     * @param path File relative path or name.
     * @return File stem.
     */
    public static String getFilenameStemFromPath(String path) {
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0) path = path.substring(lastSlash + 1);
        // This cuts at the first dot of the last '/' segment, so "a/b/file.tar.gz" gives "file".
        // Backslashes are not treated as separators.
        int firstDot = path.indexOf('.');
        return firstDot >=0 ? path.substring(0, firstDot) : path;
    }

    /**
     * Is name valid given a specific naming convention.
     *
     * @param s Name to test.
     * @param nameType Type of name for validation.
     * @return Is valid name.
     */
    public static boolean isValidName(String s, NameType nameType) {
        // Must have positive length.
        if (s.length() == 0) return false;

        // Check first character.
        if (!isNameFirstChar(s.charAt(0))) return false;

        // Entity and Service cannot start with lowercase char.
        if ((nameType == NameType.ENTITY || nameType == NameType.SERVICE) && Character.isLowerCase(s.charAt(0))) {
            return false;
        }

        // Check remaining characters.
        for (int i = 1; i < s.length(); ++i) {
            if (!isNameFollowChar(s.charAt(i))) return false;
        }

        // It's a match.
        return true;
    }

    /**
     * Make a name valid as per requirements by modifying invalid characters.
     *
     * @param name To validate.
     * @return Valid name.
     */
    public static String makeValidName(String name) {
        // Check for special names.
        if (name.length() == 0) {
            return DEFAULT_NAME;
        }

        // Create result.
        StringBuilder newString = new StringBuilder(name.length());

        // Fix first character.
        if (!isNameFirstChar(name.charAt(0))) {
            newString.append('_');
        } else {
            newString.append(name.charAt(0));
        }

        // Fix remaining characters.
        for (int i = 1; i < name.length(); ++i) {
            // Each invalid character is swapped one for one, so the length is kept: "9-lives"
            // gives "_lives" with two underscores. The case of the first letter is left alone, so
            // the result may still fail isValidName for ENTITY or SERVICE.
            if (!isNameFollowChar(name.charAt(i))) {
                newString.append('_');
            } else {
                newString.append(name.charAt(i));
            }
        }

        return newString.toString();
    }

    // Decide if character is a valid first character for an identifier.
    private static boolean isNameFirstChar(char ch) {
        // Character.isLetter accepts non-ASCII letters. Digits are allowed only after the first
        // position.
        return Character.isLetter(ch) || ch == '_';
    }

    // Decide if character is a valid following character for an identifier.
    private static boolean isNameFollowChar(char ch) {
        return isNameFirstChar(ch) || Character.isDigit(ch);
    }

    /**
     * Convert hyphenated to camel case.
     *
     * @param s Hyphenated.
     * @return Camel case.
     */
    public static String hyphensToCamelCase(String s) {
        return separatedToCamelCase(s, "-");
    }

    /**
     * Convert underscored to camel case.
     *
     * @param s Underscored.
     * @return Camel case.
     */
    public static String underscoresToCamelCase(String s) {
        return separatedToCamelCase(s, "_");
    }

    /**
     * Convert separated to camel case.
     *
     * @param s Separated.
     * @param sep Separator.
     * @return Camel case.
     */
    public static String separatedToCamelCase(String s, String sep) {
        return separatedToCompound(s, sep, false);
    }

    /**
     * Convert hyphenated to caps.
     *
     * @param s Hyphenated.
     * @return Unqualified uppercase name.
     */
    public static String hyphensToCaps(String s) {
        return separatedToCaps(s, "-");
    }

    /**
     * Convert underscored to caps.
     *
     * @param s Underscored.
     * @return Unqualified uppercase name.
     */
    public static String underscoresToCaps(String s) {
        return separatedToCaps(s, "_");
    }

    /**
     * Convert separated to compound caps.
     *
     * @param s Separated.
     * @param sep Separator.
     * @return Unqualified uppercase name.
     */
    public static String separatedToCaps(String s, String sep) {
        return separatedToCompound(s, sep, true);
    }

    // Convert separated to unqualified uppercase or camel.
    public static String separatedToCompound(String s, String sep, boolean upperInitial) {
        StringBuffer sb = new StringBuffer();
        // The separator is a regex. Each part needs at least one character: empty input, a leading
        // separator or a doubled one makes charAt throw. Trailing separators are dropped by split.
        // "order-line-item" gives "orderLineItem", or "OrderLineItem" when upperInitial is set.
        String[] parts = s.split(sep);
        String part = parts[0];
        sb.append(upperInitial ? Character.toUpperCase(part.charAt(0)) : part.charAt(0)).append(part.substring(1));
        for (int i = 1; i < parts.length; i++) {
            part = parts[i];
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    /**
     * Convert camel case to hyphens.
     *
     * @param s Camel case.
     * @return Hyphenated.
     */
    public static String compoundToHyphens(String s) {
        // "orderLine" gives "order-line".
        return compoundToSeparated(s, "-").toLowerCase();
    }

    /**
     * Convert camel case to underscores.
     *
     * @param s Camel case.
     * @return Underscored.
     */
    public static String compoundToUnderscores(String s) {
        // "orderLine" gives "ORDER_LINE".
        return compoundToSeparated(s, "_").toUpperCase();
    }

    /**
     * Convert compound to separated (e.g. underscored, piped).
     *
     * @param s Compound.
     * @param sep Separator.
     * @return Separated.
     */
    public static String compoundToSeparated(String s, String sep) {
        if (s.length() > 0) {
            StringBuffer sb = new StringBuffer();
            char[] chars = s.toCharArray();
            sb.append(chars[0]);
            for (int i = 1; i < chars.length; i++) {
                char c = chars[i];
                // Every uppercase character gets its own separator, so "orderLine" gives
                // "order-Line" but "URLPath" gives "U-R-L-Path".
                if (Character.isUpperCase(c)) {
                    sb.append(sep);
                }
                sb.append(c);
            }
            return sb.toString();
        } else {
            return s;
        }
    }

    /**
     * Unpack name into words in natural language.
     *
     * @param s Name in various forms of notation.
     * @return Unpacked.
     */
    public static String unpack(String s) {
        // Check for empty string.
        if (s.length() == 0) return s;

        // Convert.
        if (s.contains("_")) {
            // Underscores are checked before hyphens, so a name with both is split only on
            // underscores.
            return StringUtils.join(capitalizeEach(StringUtils.split(s.replace('_', ' '), ' ')));
        } else if (s.contains("-")) {
            return StringUtils.join(capitalizeEach(StringUtils.split(s.replace('-', ' '), ' ')));
        } else {
            String phrase = compoundToSeparated(s, " ");
            // "orderLine" gives "Order Line".
            return phrase.substring(0, 1).toUpperCase() + phrase.substring(1);
        }
    }

    // Capitalize an array of strings.
    public static String[] capitalizeEach(String[] strings) {
        String[] result = new String[strings.length];

        for (int i = 0; i < strings.length; ++i) {
            result[i] = StringUtils.capitalize(strings[i]);
        }

        return result;
    }

    public static String getDefinitionNameForError(Definition definition) {
        // Checks run in this order, so a definition that reports more than one kind is named by
        // the first match. Any other definition gives a single space.
        if (definition.isEntity()) {
            return ENTITY_STRING;
        } else if (definition.isService()) {
            return SERVICE_STRING;
        } else if (definition.isStyle()) {
            return STYLE_STRING;
        } else if (definition.isView()) {
            return VIEW_STRING;
        } else {
            return " ";
        }
    }
}
