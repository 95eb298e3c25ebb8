/*
 * Term for the enclosing value, whose type is fixed when the term is built. The constructor stores
 * the type in the inherited type field, and getCalculatedType just returns it without consulting
 * the resolver.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.Type;

import java.util.Objects;

/**
 * The enclosing structured value, typed at construction. All references to this of one type are
 * equal.
 */
public class ThisReferenceImpl extends AbstractReference implements ThisReference {

    public ThisReferenceImpl(Location location, Type type) {
        super(location);
        this.type = type;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        return type;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitThisReference(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(type, ((ThisReferenceImpl) o).type);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null type, which matches equals treating two null types
        // as equal.
        return Objects.hashCode(type);
    }
}
