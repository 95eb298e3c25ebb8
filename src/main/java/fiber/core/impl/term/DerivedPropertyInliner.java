package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Replaces every reference to a derived property by its value term, itself inlined and restated
 * on the reference's base. A property already being expanded is left as a reference, so cycles
 * stop. The same instance comes back when nothing changed.
 */
public class DerivedPropertyInliner extends TermSubstitutorBase {

    private final ThisReferenceSubstitutor thisReferenceSubstitutor;
    private final boolean caching;
    /**
     * Inlined value terms, relative to `this`, by derived property.
     */
    private final Map<Property, Term> cache = new IdentityHashMap<Property, Term>();
    private final Set<Property> expanding = Collections.newSetFromMap(new IdentityHashMap<Property, Boolean>());

    public DerivedPropertyInliner(Resolver resolver) {
        this(resolver, true);
    }

    public DerivedPropertyInliner(Resolver resolver, boolean caching) {
        super(resolver);
        this.thisReferenceSubstitutor = new ThisReferenceSubstitutor(resolver);
        this.caching = caching;
    }

    public Term inline(Term term, BuildContext buildContext) {
        return subst(term, buildContext);
    }

    public void clearCache() {
        cache.clear();
    }

    @Override
    public Object visitPropertyReference(PropertyReference ref) {
        Term base = (Term) ref.getBaseTerm().accept(this);
        Property property = ref.getProperty();
        if (!property.isDerived() || expanding.contains(property)) {
            return base == ref.getBaseTerm() ? ref : termFactory.newPropertyReference(ref.getLocation(), base, property);
        }
        Term value = cache.get(property);
        if (value == null) {
            expanding.add(property);
            value = (Term) ((DerivedProperty) property).getValueTerm().accept(this);
            expanding.remove(property);
            if (caching) {
                cache.put(property, value);
            }
        }
        return base instanceof ThisReference ? value : thisReferenceSubstitutor.subst(value, base, buildContext);
    }
}
