package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.type.Type;

/**
 * The double base type.
 */
public interface DoubleType extends Type {

    /**
     * A double literal typed with this type.
     */
    public DoubleLiteral newConstant(Location location, double value);
}
