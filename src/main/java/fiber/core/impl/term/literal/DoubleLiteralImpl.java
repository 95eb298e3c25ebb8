/*
 * Double constant: its type is fixed when it is built, and equality is by class and value, as in
 * the literal base.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.Location;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.type.Type;

public class DoubleLiteralImpl extends AbstractLiteral implements DoubleLiteral {

    public DoubleLiteralImpl(Location location, Type type, double value) {
        super(location, type, value);
    }

    /**
     * The value field is final and is set only from the constructor's double, so this unboxing
     * cast matches the stored object.
     */
    public double getValue() {
        return (Double) value;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitDoubleLiteral(this);
    }
}
