/*
 * Logical disjunction whose operands are both coerced to boolean by the binary base, giving a
 * boolean result. TermLogic treats it as alternative cases.
 */
package fiber.core.impl.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.logic.OrTerm;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractBinaryTerm;

public class OrTermImpl extends AbstractBinaryTerm implements OrTerm {

    /**
     * The location comes last here, while the other terms in this package take it first.
     */
    public OrTermImpl(Term left, Term right, Location location) {
        super(location, left, right);
    }

    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        return coerceOperandsToBoolean(resolver, buildContext);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitOrTerm(this);
    }
}
