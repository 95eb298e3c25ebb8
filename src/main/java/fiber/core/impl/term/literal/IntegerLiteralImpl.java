/*
 * Integer constant: its type is fixed when it is built, and equality is by class and value, as in
 * the literal base.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.type.Type;

public class IntegerLiteralImpl extends AbstractLiteral implements IntegerLiteral {

    public IntegerLiteralImpl(Location location, Type type, int value) {
        super(location, type, value);
    }

    /**
     * The value field is final and is set only from the constructor's int, so this unboxing cast
     * matches the stored object.
     */
    public int getValue() {
        return (Integer) value;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitIntegerLiteral(this);
    }
}
