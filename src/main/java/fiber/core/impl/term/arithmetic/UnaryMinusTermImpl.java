/*
 * Types a negation by first typing its operand and then requiring that the operand's type is
 * numeric.
 */
package fiber.core.impl.term.arithmetic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.arithmetic.UnaryMinusTerm;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractUnaryTerm;

/**
 * Negation of a numeric operand; the result has the operand's type.
 */
public class UnaryMinusTermImpl extends AbstractUnaryTerm implements UnaryMinusTerm {

    public UnaryMinusTermImpl(Location location, Term operand) {
        super(location, operand);
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // If the operand cannot be typed, null is returned at once and no message is added here.
        if (!operand.calculateType(resolver, buildContext)) {
            return null;
        }
        // No coercion step is applied, unlike in the binary arithmetic terms, so an integer
        // operand gives an integer result and a double operand gives a double.
        if (!operand.getType().isNumericType()) {
            buildContext.error(location, "operand of unary minus must be numeric, not \"{0}\"",
                    operand.getType().getExpression());
            return null;
        }
        return operand.getType();
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitUnaryMinusTerm(this);
    }
}
