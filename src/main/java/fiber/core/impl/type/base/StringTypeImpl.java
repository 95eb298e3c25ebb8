/*
 * Provides the single string type, ordered, with literals wrapping a String. The char type's
 * coercion defers to this type's inherited canCoerceTo.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.type.base.StringType;
import fiber.core.impl.term.literal.StringLiteralImpl;
import fiber.core.impl.type.AbstractType;

/**
 * The string base type (singleton).
 */
public class StringTypeImpl extends AbstractType implements StringType {

    private static final StringTypeImpl instance = new StringTypeImpl();

    private StringTypeImpl() {
        super("string");
    }

    public static StringTypeImpl getInstance() {
        return instance;
    }

    public StringLiteral newConstant(Location location, String value) {
        return new StringLiteralImpl(location, this, value);
    }

    public boolean isOrderedType() {
        return true;
    }

    /**
     * The default is a new empty-string literal with no location.
     */
    public Term getDefaultValue() {
        return newConstant(null, "");
    }
}
