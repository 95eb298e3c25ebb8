/*
 * Types a missing test over a reference: the result is the base boolean type, given only that the
 * reference itself types, whatever its type. Equality and hashing follow the reference alone.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;

import java.util.Objects;

/**
 * missing(reference): boolean once the reference is typed.
 */
public class IsMissingTermImpl extends AbstractTerm implements IsMissingTerm {
    private final Reference reference;

    public IsMissingTermImpl(Location location, Reference reference) {
        super(location);
        this.reference = reference;
    }

    public Reference getReference() {
        return reference;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // The reference's type is not checked further; if the reference fails to type, this term
        // stays untyped and calculateType reports false.
        return reference.calculateType(resolver, buildContext) ? resolver.getBaseTypes().getBooleanType() : null;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitIsMissingTerm(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(reference, ((IsMissingTermImpl) o).reference);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(reference);
    }
}
