/*
 * Subtraction term that, unlike the other arithmetic terms, also accepts a date minus an integer,
 * which gives a date. Any other left operand goes through the common numeric check in the
 * arithmetic base.
 */
package fiber.core.impl.term.arithmetic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.arithmetic.MinusTerm;
import fiber.core.api.type.Type;

public class MinusTermImpl extends AbstractArithmeticBinaryTerm implements MinusTerm {

    public MinusTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    /**
     * As for addition, date - integer gives a date; otherwise the operands must be numeric.
     */
    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        Type dateType = resolver.getBaseTypes().getDateType();
        // Only the left operand is tested for a date. So date - integer gives a date, while date -
        // date or date - string is reported as an error and gives null. Integer - date does not
        // come here and takes the numeric path.
        if (left.getType().isSubtypeOf(dateType)) {
            if (right.getType().isSubtypeOf(resolver.getBaseTypes().getIntegerType())) {
                return dateType;
            }
            buildContext.error(location, "right argument type is incompatible with date subtraction: {0}",
                    right.getType().getExpression());
            return null;
        }
        return super.checkOperands(resolver, buildContext);
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitMinusTerm(this);
    }
}
