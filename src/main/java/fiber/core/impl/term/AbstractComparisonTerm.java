package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

/**
 * A comparison: the operands are coerced to their common type, which must be ordered for an
 * ordering comparison. The result is boolean.
 */
public abstract class AbstractComparisonTerm extends AbstractBinaryTerm {
    private final boolean ordering;

    public AbstractComparisonTerm(Location location, Term left, Term right, boolean ordering) {
        super(location, left, right);
        this.ordering = ordering;
    }

    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        Type commonType = coerceOperands(buildContext);
        if (commonType == null) {
            return null;
        }
        if (ordering && !commonType.isOrderedType()) {
            buildContext.error(location, "operands of an ordering comparison must have an ordered type, not \"{0}\"",
                    commonType.getExpression());
            return null;
        }
        return resolver.getBaseTypes().getBooleanType();
    }
}
