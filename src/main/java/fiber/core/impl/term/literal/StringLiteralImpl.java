/*
 * String constant: its type is fixed when it is built, and equality is by class and value, as in
 * the literal base.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.type.Type;

public class StringLiteralImpl extends AbstractLiteral implements StringLiteral {

    public StringLiteralImpl(Location location, Type type, String value) {
        super(location, type, value);
    }

    /**
     * The value field is final and is set only from the constructor's String, so this cast matches
     * the stored object.
     */
    public String getValue() {
        return (String) value;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitStringLiteral(this);
    }
}
