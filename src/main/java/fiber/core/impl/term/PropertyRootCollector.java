package fiber.core.impl.term;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the properties of `this` a term depends on directly, derived ones included: for a.b.c
 * the root is a.
 */
public class PropertyRootCollector extends TermVisitorBase {

    private Set<Property> roots;

    public Set<Property> collect(Term t) {
        roots = new LinkedHashSet<Property>();
        t.accept(this);
        return roots;
    }

    public Object visitPropertyReference(PropertyReference ref) {
        if (ref.getBaseTerm() instanceof ThisReference) {
            roots.add(ref.getProperty());
        } else {
            ref.getBaseTerm().accept(this);
        }
        return null;
    }
}
