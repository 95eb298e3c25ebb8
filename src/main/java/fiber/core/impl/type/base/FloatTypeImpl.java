/*
 * Provides the single float type, numeric and ordered, whose literals hold a Java float. Its
 * coercion falls through to double.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.FloatType;
import fiber.core.impl.term.literal.FloatLiteralImpl;
import fiber.core.impl.type.AbstractType;

/**
 * The float base type (singleton).
 */
public class FloatTypeImpl extends AbstractType implements FloatType {

    private static final FloatTypeImpl instance = new FloatTypeImpl();

    private FloatTypeImpl() {
        super("float");
    }

    public static FloatTypeImpl getInstance() {
        return instance;
    }

    public FloatLiteral newConstant(Location location, float value) {
        return new FloatLiteralImpl(location, this, value);
    }

    /**
     * Widens to double and whatever that widens to.
     */
    public boolean canCoerceTo(Type type) {
        // Falls back to the double type's check when the inherited one fails, so float can coerce
        // to any type double can. The long type reaches double only through this method.
        return super.canCoerceTo(type) || DoubleTypeImpl.getInstance().canCoerceTo(type);
    }

    public boolean isNumericType() {
        return true;
    }

    public boolean isOrderedType() {
        return true;
    }

    public Term getDefaultValue() {
        // The f suffix picks the float overload of newConstant; each call yields a new
        // location-less zero literal.
        return newConstant(null, 0f);
    }
}
