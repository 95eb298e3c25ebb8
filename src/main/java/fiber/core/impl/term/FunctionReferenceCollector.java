/*
 * Walks a term with the base visitor and gathers each function reference it reaches into an
 * insertion-ordered set.
 */
package fiber.core.impl.term;

import fiber.core.api.term.Term;
import fiber.core.api.term.ref.FunctionReference;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the function references in a term, builtin functions included.
 */
public class FunctionReferenceCollector extends TermVisitorBase {

    private Set<FunctionReference> references;

    public Set<FunctionReference> collect(Term t) {
        // A new set per call means a set returned earlier is not changed by a later collect.
        references = new LinkedHashSet<FunctionReference>();
        t.accept(this);
        return references;
    }

    public Object visitFunctionReference(FunctionReference ref) {
        references.add(ref);
        return ref;
    }
}
