/*
 * Logical conjunction whose operands are both coerced to boolean by the binary base, giving a
 * boolean result. TermLogic splits it into conjuncts when it builds and compares guards.
 */
package fiber.core.impl.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractBinaryTerm;

public class AndTermImpl extends AbstractBinaryTerm implements AndTerm {

    public AndTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    /**
     * It shares this check with the disjunction term; only the visitor dispatch differs.
     */
    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        return coerceOperandsToBoolean(resolver, buildContext);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitAndTerm(this);
    }
}
