package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.type.Type;

/**
 * The integer base type.
 */
public interface IntegerType extends Type {

    /**
     * A integer literal typed with this type.
     */
    public IntegerLiteral newConstant(Location location, int value);
}
