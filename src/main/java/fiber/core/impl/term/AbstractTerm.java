package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

import java.util.List;

/**
 * Base of all terms. A term is built untyped (literals, this and lambdas excepted), typed once by
 * calculateType, children first, and is read-only afterwards.
 */
public abstract class AbstractTerm implements Term {
    protected final Location location;
    protected Type type;

    protected AbstractTerm(Location location) {
        this.location = location;
    }

    protected AbstractTerm(Location location, Type type) {
        this.location = location;
        this.type = type;
    }

    /**
     * Types the children and returns this term's type, or null after reporting errors.
     */
    protected abstract Type getCalculatedType(Resolver resolver, BuildContext buildContext);

    public boolean calculateType(Resolver resolver, BuildContext buildContext) {
        if (isTyped()) {
            return true;
        }
        // A failed attempt keeps the previous type, so a term typed at construction stays so. Errors
        // fail it too: an invocation returns its result type even after an argument mismatch.
        buildContext.pushErrorCount();
        Type calculatedType = getCalculatedType(resolver, buildContext);
        if (buildContext.popErrorCount() > 0) {
            calculatedType = null;
        }
        if (calculatedType != null) {
            type = calculatedType;
        }
        return calculatedType != null;
    }

    public boolean isTyped() {
        return type != null;
    }

    public Type getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public Term asType(Type target) {
        return type != null && type.equals(target) ? this : new CoercionImpl(location, target, this);
    }

    public boolean isLiteral() {
        return false;
    }

    /**
     * Returns the typed term coerced to the target type, or null after reporting an error.
     */
    protected Term coerce(Term term, Type target, BuildContext buildContext) {
        if (term.getType().canCoerceTo(target)) {
            return term.asType(target);
        }
        buildContext.error(location, "operand \"{0}\" of type \"{1}\" cannot be coerced to type \"{2}\"",
                TermDumper.dump(term), term.getType().getExpression(), target.getExpression());
        return null;
    }

    /**
     * Replaces the typed terms by coercions to their common type and returns that type, or null
     * after reporting an error.
     */
    protected Type coerceToCommonType(List<Term> terms, String what, BuildContext buildContext) {
        Type commonType = null;
        for (Term term : terms) {
            Type nextType = commonType == null ? term.getType() : commonType.getCommonCoercion(term.getType());
            if (nextType == null) {
                buildContext.error(location, "{0} have incompatible types: \"{1}\", \"{2}\"",
                        what, commonType.getExpression(), term.getType().getExpression());
                return null;
            }
            commonType = nextType;
        }
        for (int i = 0; i < terms.size(); i++) {
            terms.set(i, terms.get(i).asType(commonType));
        }
        return commonType;
    }
}
