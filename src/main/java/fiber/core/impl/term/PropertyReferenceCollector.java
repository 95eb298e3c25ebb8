package fiber.core.impl.term;

import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the property references in a term, in first-encounter order. Derived properties are
 * not expanded (see DataPropertyReferenceCollector).
 */
public class PropertyReferenceCollector extends TermVisitorBase {

    private Set<PropertyReference> references;

    public Set<PropertyReference> collect(Term t) {
        references = new LinkedHashSet<PropertyReference>();
        t.accept(this);
        return references;
    }

    public Object visitPropertyReference(PropertyReference ref) {
        references.add(ref);
        return super.visitPropertyReference(ref);
    }
}
