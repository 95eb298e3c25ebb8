/*
 * Greater-or-equal comparison term over a left and a right operand. The constructor hands both
 * operands, with a true flag, to the shared comparison base, and accept calls visitGreaterEqTerm.
 */
package fiber.core.impl.term.order;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.order.GreaterEqTerm;
import fiber.core.impl.term.AbstractComparisonTerm;

public class GreaterEqTermImpl extends AbstractComparisonTerm implements GreaterEqTerm {

    public GreaterEqTermImpl(Location location, Term left, Term right) {
        super(location, left, right, true);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitGreaterEqTerm(this);
    }
}
