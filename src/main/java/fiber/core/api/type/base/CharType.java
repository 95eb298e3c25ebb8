package fiber.core.api.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.type.Type;

/**
 * The char base type.
 */
public interface CharType extends Type {

    /**
     * A char literal typed with this type.
     */
    public CharacterLiteral newConstant(Location location, Character value);
}
