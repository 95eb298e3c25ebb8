/*
 * Shared base for references that pick a child of a structured type off a base term; it keeps the
 * base term and the chosen child, and subclasses compute the reference's type from them.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.StructuredTypeChildReference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;

public abstract class AbstractTypeChildReference extends AbstractReference implements StructuredTypeChildReference {
    protected final Term baseTerm;
    protected final StructuredTypeChild typeChild;

    public AbstractTypeChildReference(Location location, Term baseTerm, StructuredTypeChild typeChild) {
        super(location);

        this.baseTerm = baseTerm;
        this.typeChild = typeChild;
    }

    public Term getBaseTerm() {
        return baseTerm;
    }

    /**
     * Only valid once this reference has been typed; the base term's type is then cast to
     * StructuredType, giving the structured type the child belongs to.
     */
    public StructuredType getBaseType() {
        if (!isTyped()) {
            throw new IllegalStateException("type not yet calculated");
        }

        return (StructuredType) baseTerm.getType();
    }

    public StructuredTypeChild getTypeChild() {
        return typeChild;
    }
}
