/*
 * Boolean constant: its type is fixed when it is built, and equality is by class and value, as in
 * the literal base.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.type.Type;

public class BooleanLiteralImpl extends AbstractLiteral implements BooleanLiteral {

    public BooleanLiteralImpl(Location location, Type type, boolean value) {
        super(location, type, value);
    }

    /**
     * The value field is final and is set only from the constructor's boolean, so this unboxing
     * cast matches the stored object.
     */
    public boolean getValue() {
        return (Boolean) value;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitBooleanLiteral(this);
    }
}
