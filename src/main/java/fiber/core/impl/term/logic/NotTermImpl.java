/*
 * Logical negation: the operand is typed, then coerced to boolean, and the coerced form replaces
 * it, so the result is always the boolean base type.
 */
package fiber.core.impl.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractUnaryTerm;

public class NotTermImpl extends AbstractUnaryTerm implements NotTerm {

    public NotTermImpl(Location location, Term operand) {
        super(location, operand);
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        Type booleanType = resolver.getBaseTypes().getBooleanType();
        // Coercion is tried only after the operand has been typed; a failure at either step gives
        // null with no message added here.
        Term coerced = operand.calculateType(resolver, buildContext) ? coerce(operand, booleanType, buildContext) : null;
        if (coerced == null) {
            return null;
        }
        // Storing the coerced operand means visitors and later readers see the term already
        // converted to boolean.
        operand = coerced;
        return booleanType;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitNotTerm(this);
    }
}
