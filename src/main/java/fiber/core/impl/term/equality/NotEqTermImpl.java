/*
 * Inequality comparison; all of its checking is done in the comparison base. TermLogic reads it as
 * the negated form of an equality atom.
 */
package fiber.core.impl.term.equality;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.equality.NotEqTerm;
import fiber.core.impl.term.AbstractComparisonTerm;

public class NotEqTermImpl extends AbstractComparisonTerm implements NotEqTerm {

    public NotEqTermImpl(Location location, Term left, Term right) {
        // It passes the same false flag to the comparison base as the equality term does.
        super(location, left, right, false);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitNotEqTerm(this);
    }
}
