/*
 * Provides the single long type, numeric and ordered, whose literals hold a Java long. Its
 * coercion sits in the middle of the widening chain.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.LongType;
import fiber.core.impl.term.literal.LongLiteralImpl;
import fiber.core.impl.type.AbstractType;

/**
 * The long base type (singleton).
 */
public class LongTypeImpl extends AbstractType implements LongType {

    private static final LongTypeImpl instance = new LongTypeImpl();

    private LongTypeImpl() {
        super("long");
    }

    public static LongTypeImpl getInstance() {
        return instance;
    }

    public LongLiteral newConstant(Location location, long value) {
        return new LongLiteralImpl(location, this, value);
    }

    /**
     * Widens to float and whatever that widens to.
     */
    public boolean canCoerceTo(Type type) {
        // Long widens to float, not straight to double, and float then defers to double. The chain
        // long, float, double therefore decides every answer this method gives beyond the
        // inherited check.
        return super.canCoerceTo(type) || FloatTypeImpl.getInstance().canCoerceTo(type);
    }

    public boolean isNumericType() {
        return true;
    }

    public boolean isOrderedType() {
        return true;
    }

    public Term getDefaultValue() {
        // The default is a new long literal 0L with no location.
        return newConstant(null, 0L);
    }
}
