/*
 * Finds the non-derived properties of the current object that a term depends on. Derived
 * properties are expanded through their value terms, each one once per collect call. References
 * whose base is not a this reference add nothing themselves; only their base term is walked. For
 * a.b, for example, only a is examined, and b is never recorded. The result keeps first-seen
 * order.
 */
package fiber.core.impl.term;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class DataPropertyRootCollector extends TermVisitorBase {

    private Set<DataProperty> roots;
    private IdentityHashMap<Property, Boolean> visited;

    public DataPropertyRootCollector() {
    }

    public Set<DataProperty> collect(Term t) {
        roots = new LinkedHashSet<DataProperty>();
        visited = new IdentityHashMap<Property, Boolean>();

        t.accept(this);

        return roots;
    }

    public Object visitPropertyReference(PropertyReference ref) {
        final Term base = ref.getBaseTerm();

        if (base instanceof ThisReference) {
            final Property property = ref.getProperty();
            // Marking a property before expanding it means repeated references add nothing, and
            // cyclic derived properties stop recursing.
            if (!visited.containsKey(property)) {
                visited.put(property, true);
                if (property.isDerived()) {
                    DerivedProperty dp = (DerivedProperty) property;
                    dp.getValueTerm().accept(this);
                } else {
                    // Every non-derived property reached here is treated as a DataProperty; the
                    // cast throws if it is not one.
                    roots.add((DataProperty) property);
                }
            }
        } else {
            // For a chained reference, only the base is walked, so the property reached through
            // another object is not collected.
            base.accept(this);
        }

        return null;
    }
}
