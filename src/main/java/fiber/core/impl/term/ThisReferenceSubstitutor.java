package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.ThisReference;

/**
 * Restates a term written against `this` on another base term, e.g. a child's guard on the base
 * of a reference to that child.
 */
public class ThisReferenceSubstitutor extends TermSubstitutorBase {

    private Term thisReplacement;

    public ThisReferenceSubstitutor(Resolver resolver) {
        super(resolver);
    }

    public Term subst(Term term, Term thisReplacement, BuildContext buildContext) {
        this.thisReplacement = thisReplacement;
        Term result = subst(term, buildContext);
        this.thisReplacement = null;
        return result;
    }

    @Override
    public Object visitThisReference(ThisReference thisReference) {
        return thisReplacement;
    }
}
