package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Two operands, typed both (so both report their errors) before checkOperands decides the result
 * type. Equal when of the same class with equal operands.
 */
public abstract class AbstractBinaryTerm extends AbstractTerm implements BinaryTerm {
    protected Term left;
    protected Term right;

    public AbstractBinaryTerm(Location location, Term left, Term right) {
        super(location);
        this.left = left;
        this.right = right;
    }

    public Term getLeft() {
        return left;
    }

    public Term getRight() {
        return right;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        boolean leftTyped = left.calculateType(resolver, buildContext);
        boolean rightTyped = right.calculateType(resolver, buildContext);
        return leftTyped && rightTyped ? checkOperands(resolver, buildContext) : null;
    }

    /**
     * Returns the result type, or null after reporting an error. May replace left and right with
     * coerced terms.
     */
    protected abstract Type checkOperands(Resolver resolver, BuildContext buildContext);

    /**
     * Coerces both operands to their common type and returns it, or null after an error.
     */
    protected Type coerceOperands(BuildContext buildContext) {
        List<Term> operands = Arrays.asList(left, right);
        Type commonType = coerceToCommonType(operands, "operands", buildContext);
        left = operands.get(0);
        right = operands.get(1);
        return commonType;
    }

    /**
     * Coerces both operands to boolean and returns the boolean type, or null after an error.
     */
    protected Type coerceOperandsToBoolean(Resolver resolver, BuildContext buildContext) {
        Type booleanType = resolver.getBaseTypes().getBooleanType();
        Term coercedLeft = coerce(left, booleanType, buildContext);
        Term coercedRight = coerce(right, booleanType, buildContext);
        if (coercedLeft == null || coercedRight == null) {
            return null;
        }
        left = coercedLeft;
        right = coercedRight;
        return booleanType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractBinaryTerm that = (AbstractBinaryTerm) o;
        return Objects.equals(left, that.left) && Objects.equals(right, that.right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), left, right);
    }
}
