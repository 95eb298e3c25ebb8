package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.type.Type;

/**
 * The float base type.
 */
public interface FloatType extends Type {

    /**
     * A float literal typed with this type.
     */
    public FloatLiteral newConstant(Location location, float value);
}
