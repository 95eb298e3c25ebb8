/*
 * Provides the single double type, the last step of the widening chain that integer, long and
 * float follow. It is numeric and ordered, and it keeps the inherited coercion check unchanged.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.type.base.DoubleType;
import fiber.core.impl.term.literal.DoubleLiteralImpl;
import fiber.core.impl.type.AbstractType;

/**
 * The double base type (singleton).
 */
public class DoubleTypeImpl extends AbstractType implements DoubleType {

    private static final DoubleTypeImpl instance = new DoubleTypeImpl();

    private DoubleTypeImpl() {
        super("double");
    }

    public static DoubleTypeImpl getInstance() {
        return instance;
    }

    public DoubleLiteral newConstant(Location location, double value) {
        return new DoubleLiteralImpl(location, this, value);
    }

    public boolean isNumericType() {
        return true;
    }

    public boolean isOrderedType() {
        return true;
    }

    /**
     * Builds a new 0.0 literal with no location on each call.
     */
    public Term getDefaultValue() {
        return newConstant(null, 0.0);
    }
}
