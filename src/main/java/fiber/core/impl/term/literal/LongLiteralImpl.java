/*
 * Long constant: its type is fixed when it is built, and equality is by class and value, as in the
 * literal base.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.type.Type;

public class LongLiteralImpl extends AbstractLiteral implements LongLiteral {

    public LongLiteralImpl(Location location, Type type, long value) {
        super(location, type, value);
    }

    /**
     * The value field is final and is set only from the constructor's long, so this unboxing cast
     * matches the stored object.
     */
    public long getValue() {
        return (Long) value;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitLongLiteral(this);
    }
}
