package fiber.core.impl.term.arithmetic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractBinaryTerm;

/**
 * An arithmetic operation. By default the operands are coerced to their common type, which must be
 * numeric and is the result type.
 */
public abstract class AbstractArithmeticBinaryTerm extends AbstractBinaryTerm {

    public AbstractArithmeticBinaryTerm(Location location, Term left, Term right) {
        super(location, left, right);
    }

    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        Type commonType = coerceOperands(buildContext);
        if (commonType != null && !commonType.isNumericType()) {
            buildContext.error(location, "operands of an arithmetic operation must be numeric, not \"{0}\"",
                    commonType.getExpression());
            return null;
        }
        return commonType;
    }
}
