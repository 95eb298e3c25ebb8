/*
 * Conditional-expression term over a condition and two branch terms. getCalculatedType types all
 * three subterms, coerces the condition to the boolean base type and the branches to one shared
 * type, and writes the coerced terms back into the fields, so the getters then return the coerced
 * forms. Equality and hashing follow the three current subterms.
 */
package fiber.core.impl.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.logic.TernaryTerm;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The condition must be boolean; the branches are coerced to their common type, the result type.
 */
public class TernaryTermImpl extends AbstractTerm implements TernaryTerm {
    /**
     * Not final, because a successful typing pass replaces each of these with its coerced term.
     */
    private Term conditionTerm;
    private Term ifTrueTerm;
    private Term ifFalseTerm;

    public TernaryTermImpl(Location location, Term conditionTerm, Term ifTrueTerm, Term ifFalseTerm) {
        super(location);
        this.conditionTerm = conditionTerm;
        this.ifTrueTerm = ifTrueTerm;
        this.ifFalseTerm = ifFalseTerm;
    }

    public Term getConditionTerm() {
        return conditionTerm;
    }

    public Term getIfTrueTerm() {
        return ifTrueTerm;
    }

    public Term getIfFalseTerm() {
        return ifFalseTerm;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // All three subterms are typed before any result is checked, so a failing condition does
        // not stop the branches from being typed.
        boolean conditionTyped = conditionTerm.calculateType(resolver, buildContext);
        boolean ifTrueTyped = ifTrueTerm.calculateType(resolver, buildContext);
        boolean ifFalseTyped = ifFalseTerm.calculateType(resolver, buildContext);
        Term condition = conditionTyped
                ? coerce(conditionTerm, resolver.getBaseTypes().getBooleanType(), buildContext) : null;
        // On any failure the fields are left as they were, and null is returned as the type.
        if (condition == null || !ifTrueTyped || !ifFalseTyped) {
            return null;
        }
        conditionTerm = condition;
        // The fixed-size list lets coerceToCommonType put coerced branches back in place. Reading
        // both entries afterwards picks up any replacement, with index 0 as the true branch and
        // index 1 as the false one.
        List<Term> branches = Arrays.asList(ifTrueTerm, ifFalseTerm);
        Type commonType = coerceToCommonType(branches, "branches of a conditional expression", buildContext);
        ifTrueTerm = branches.get(0);
        ifFalseTerm = branches.get(1);
        return commonType;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitTernaryTerm(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TernaryTermImpl that = (TernaryTermImpl) o;
        // Location is not compared, so two conditionals with the same subterms at different places
        // are equal.
        return Objects.equals(conditionTerm, that.conditionTerm) && Objects.equals(ifTrueTerm, that.ifTrueTerm)
                && Objects.equals(ifFalseTerm, that.ifFalseTerm);
    }

    @Override
    public int hashCode() {
        return Objects.hash(conditionTerm, ifTrueTerm, ifFalseTerm);
    }
}
