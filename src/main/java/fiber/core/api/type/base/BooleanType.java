package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.type.Type;

/**
 * The boolean base type.
 */
public interface BooleanType extends Type {

    /**
     * A boolean literal typed with this type.
     */
    public BooleanLiteral newConstant(Location location, boolean value);
}
