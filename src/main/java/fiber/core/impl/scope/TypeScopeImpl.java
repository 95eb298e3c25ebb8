package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.TypeScope;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;

/*
 * Scope that resolves members of the given type through "this".
 */
public class TypeScopeImpl extends AbstractScope implements TypeScope {

    // the scoped type
    protected final Type type;

    public TypeScopeImpl(Type type) {
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }

    // Get a property or method with the given name on the type.
    @Override
    public Term resolveValueName(TermFactory factory, Location location, String name) {

        // structured types have additional resolvable values (such as properties)
        if (this.type.isStructuredType()) {

            // cast the type to the correct type
            StructuredType structType = (StructuredType)this.type;

            // try to find the property with the given name
            Property property = structType.getProperty(name);
            // Properties are tried before methods, so a property hides a method with the same
            // name.
            if (property != null)
                return factory.newPropertyReference(location, factory.newThisReference(location, this.type), property);

            // try to find a method with the given name
            Method method = structType.getMethod(name);
            // Both references are bound to "this" of the scoped type.
            if (method != null)
                return factory.newMethodReference(location, factory.newThisReference(location, this.type), method);

            // return null if not found
            return null;
        }

        // no other types can resolve value names
        return null;
    }
}
