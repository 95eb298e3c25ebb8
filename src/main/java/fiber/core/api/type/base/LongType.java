package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.type.Type;

/**
 * The long base type.
 */
public interface LongType extends Type {

    /**
     * A long literal typed with this type.
     */
    public LongLiteral newConstant(Location location, long value);
}
