package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;

/**
 * Scope of a variant case: resolves the case's own properties through a "this" of the case type,
 * before the enclosing type scope, which flattens same-named case properties first-wins. It is no
 * TypeScope, so the enclosing type stays the ambient type.
 */
public class VariantCaseScopeImpl extends AbstractScope {

    // the scoped variant case
    protected final VariantCase variantCase;

    public VariantCaseScopeImpl(VariantCase variantCase) {
        this.variantCase = variantCase;
    }

    @Override
    public Term resolveValueName(TermFactory factory, Location location, String name) {
        Property property = this.variantCase.getProperty(name);
        return property != null ?
                factory.newPropertyReference(location, factory.newThisReference(location, this.variantCase), property) : null;
    }
}
