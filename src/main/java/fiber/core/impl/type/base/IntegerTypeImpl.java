/*
 * Provides the single integer type, numeric and ordered, whose literals hold a Java int. Its
 * coercion starts the widening chain.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.IntegerType;
import fiber.core.impl.term.literal.IntegerLiteralImpl;
import fiber.core.impl.type.AbstractType;

/**
 * The integer base type (singleton).
 */
public class IntegerTypeImpl extends AbstractType implements IntegerType {

    private static final IntegerTypeImpl instance = new IntegerTypeImpl();

    private IntegerTypeImpl() {
        super("integer");
    }

    public static IntegerTypeImpl getInstance() {
        return instance;
    }

    public IntegerLiteral newConstant(Location location, int value) {
        return new IntegerLiteralImpl(location, this, value);
    }

    /**
     * Widens to long and whatever that widens to.
     */
    public boolean canCoerceTo(Type type) {
        // Falls back to long, which falls back to float, which falls back to double. So integer
        // coerces wherever any of those three does, and the derived-property tests type integer
        // times double as double.
        return super.canCoerceTo(type) || LongTypeImpl.getInstance().canCoerceTo(type);
    }

    public boolean isNumericType() {
        return true;
    }

    public boolean isOrderedType() {
        return true;
    }

    public Term getDefaultValue() {
        // The default is a new integer literal 0 with no location.
        return newConstant(null, 0);
    }
}
