/*
 * Greater-than comparison term over a left and a right operand. The constructor hands both
 * operands, with a true flag, to the shared comparison base, and accept calls visitGreaterTerm.
 */
package fiber.core.impl.term.order;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.order.GreaterTerm;
import fiber.core.impl.term.AbstractComparisonTerm;

public class GreaterTermImpl extends AbstractComparisonTerm implements GreaterTerm {

    public GreaterTermImpl(Location location, Term left, Term right) {
        super(location, left, right, true);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitGreaterTerm(this);
    }
}
