package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.type.Type;

/**
 * The string base type.
 */
public interface StringType extends Type {

    /**
     * A string literal typed with this type.
     */
    public StringLiteral newConstant(Location location, String value);
}
