/*
 * Float constant: its type is fixed when it is built, and equality is by class and value, as in
 * the literal base.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.type.Type;

public class FloatLiteralImpl extends AbstractLiteral implements FloatLiteral {

    public FloatLiteralImpl(Location location, Type type, float value) {
        super(location, type, value);
    }

    /**
     * The value field is final and is set only from the constructor's float, so this unboxing cast
     * matches the stored object.
     */
    public float getValue() {
        return (Float) value;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitFloatLiteral(this);
    }
}
