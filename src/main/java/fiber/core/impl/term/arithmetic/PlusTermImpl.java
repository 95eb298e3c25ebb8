/*
 * Type-checks the plus operator by choosing a result type from the two operand types and rewriting
 * operands where a conversion is needed. checkOperands tries its cases in a fixed order: two chars
 * become a string, a date on either side needs an integer on the other side and yields a date, and
 * every other pair is coerced to a common type. Each failing case reports an error to the build
 * context and the method then returns null.
 */
package fiber.core.impl.term.arithmetic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.arithmetic.PlusTerm;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.CharType;
import fiber.core.impl.type.base.StringTypeImpl;

public class PlusTermImpl extends AbstractArithmeticBinaryTerm implements PlusTerm {

    public PlusTermImpl(Location location, Term left, Term right) {
        super(location, left, right);
    }

    protected Type checkOperands(Resolver resolver, BuildContext buildContext) {
        Type leftType = left.getType();
        Type rightType = right.getType();

        // This test comes before the date tests, so a char pair never reaches them.
        if ((leftType instanceof CharType) && (rightType instanceof CharType)) {
            // char + char --> string (both sides are promoted to string)
            left = left.asType(StringTypeImpl.getInstance());
            right = right.asType(StringTypeImpl.getInstance());

            return StringTypeImpl.getInstance();
        } else if (leftType.isSubtypeOf(resolver.getBaseTypes().getDateType())) {
            // Unlike the other branches, the date branches return without calling asType, so both
            // operands keep their own types.
            if (rightType.isSubtypeOf(resolver.getBaseTypes().getIntegerType())) {
                // date + integer --> date
                return resolver.getBaseTypes().getDateType();
            } else {
                buildContext.error(location, "right argument type is incompatible with date addition: {0}",
                        rightType.getExpression());
            }
        } else if (rightType.isSubtypeOf(resolver.getBaseTypes().getDateType())) {
            if (leftType.isSubtypeOf(resolver.getBaseTypes().getIntegerType())) {
                // integer + date --> date
                return resolver.getBaseTypes().getDateType();
            } else {
                buildContext.error(location, "left argument type is incompatible with date addition: {0}",
                        leftType.getExpression());
            }
        }
        else {
            // A null common type means no coercion exists, and that is handled as the error case
            // below.
            Type commonType = left.getType().getCommonCoercion(right.getType());
            if (commonType != null) {
                left = left.asType(commonType);
                right = right.asType(commonType);
            }
            else {
                buildContext.error(location, "operands have incompatible types: \"{0}\", \"{1}\"",
                        left.getType().getExpression(), right.getType().getExpression());
            }
            // After the error above this returns null.
            return commonType;
        }

        // Reached only after one of the two date errors.
        return null;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitPlusTerm(this);
    }
}
