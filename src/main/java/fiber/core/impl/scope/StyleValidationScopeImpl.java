/*
 * Blocking scope for validating a style property: it exposes only the name "value", as a property
 * reference through this on the parent type. When pushed, it takes in the scopes between it and
 * the global scope, so lookups reach only it and the scopes from the global scope down.
 */
package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.StyleValidationScope;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.StructuredType;

public class StyleValidationScopeImpl extends AbstractScope implements StyleValidationScope {

    // the validated property
    protected final Property property;

    // the type owning the property
    protected final StructuredType parentType;

    public StyleValidationScopeImpl(Property property, StructuredType parentType) {
        this.property = property;
        this.parentType = parentType;
    }

    public Property getProperty() {
        return this.property;
    }

    // Resolves "value" to the validated property on the parent type.
    @Override
    public Term resolveValueName(TermFactory factory, Location location, String name) {

        if ("value".equals(name) && this.property != null && this.parentType != null) {

            // The property is fetched again by name from the parent type, so a parent without a
            // property of that name yields null rather than a reference.
            Property entityPropMapProp = this.parentType.getProperty(this.property.getName());
            if (entityPropMapProp != null)
                return factory.newPropertyReference(location, factory.newThisReference(location, this.parentType), entityPropMapProp);

        }

        return null;
    }

    @Override
    public boolean isBlockingScope() {
        return true;
    }
}
