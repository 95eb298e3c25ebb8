/*
 * Character constant: its type is fixed when it is built, and equality is by class and value, as
 * in the literal base.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.type.Type;

public class CharacterLiteralImpl extends AbstractLiteral implements CharacterLiteral {

    public CharacterLiteralImpl(Location location, Type type, char value) {
        super(location, type, value);
    }

    /**
     * The value field is final and is set only from the constructor's char, so this unboxing cast
     * matches the stored object.
     */
    public char getValue() {
        return (Character) value;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitCharacterLiteral(this);
    }
}
