/*
 * Walks a term and gathers the property references it contains, in first-seen order. A reference
 * to a derived property is replaced by the references found in that property's value term,
 * expanded recursively. Each derived property is expanded only once per collect call, and a later
 * reference to it is kept as a plain reference. Because of that rule, a self-referencing derived
 * property cannot recurse forever.
 */
package fiber.core.impl.term;

import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class DataPropertyReferenceCollector extends TermVisitorBase {

    /**
     * Both fields are rebuilt by each collect call, so one instance can be reused but not shared
     * by concurrent walks.
     */
    private Set<PropertyReference> references;
    /**
     * Keyed by object identity, so two distinct property objects that are equal by equals are
     * tracked separately.
     */
    private IdentityHashMap<Property, Boolean> visited;

    public DataPropertyReferenceCollector() {
    }

    public Set<PropertyReference> collect(Term t) {
        references = new LinkedHashSet<PropertyReference>();
        visited = new IdentityHashMap<Property, Boolean>();

        t.accept(this);

        return references;
    }

    public Object visitPropertyReference(PropertyReference ref) {
        final Property property = ref.getProperty();

        if (visited.get(property) == null && property.isDerived()) {
            visited.put(property, true);
            DerivedProperty dp = (DerivedProperty) property;
            dp.getValueTerm().accept(this);
        } else {
            references.add(ref);
        }

        return null;
    }
}
