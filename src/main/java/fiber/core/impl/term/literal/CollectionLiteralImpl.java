/*
 * Holds the element terms of a collection literal and types them on demand. All elements are typed
 * first. Then either a collection type is inferred from the elements, or the element type of the
 * given type is imposed, and each element is replaced in place by its coerced form. Equality and
 * hashing look at the element list only.
 */
package fiber.core.impl.term.literal;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.TypeVariableImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Without a given type the elements are coerced to their common type and the literal is a
 * collection of it (of a type variable if empty); with a type they are coerced to its element type.
 */
public class CollectionLiteralImpl extends AbstractTerm implements CollectionLiteral {
    /**
     * A private copy of the elements; typing overwrites its entries with coerced terms, so the
     * collection passed to the constructor is not changed.
     */
    private final List<Term> elements;
    /**
     * Set to true only when getCalculatedType reaches its end; it stays false after any failure.
     */
    private boolean isTyped;

    public CollectionLiteralImpl(Location location, Collection<Term> elements, CollectionType type) {
        super(location, type);
        this.elements = new ArrayList<Term>(elements);
    }

    public List<Term> getElements() {
        return elements;
    }

    public int getSize() {
        return elements.size();
    }

    public Term getElement(int index) {
        return elements.get(index);
    }

    @Override
    public boolean isTyped() {
        return isTyped;
    }

    public CollectionType getType() {
        return (CollectionType) type;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        boolean elementsTyped = true;
        for (Term element : elements) {
            // calculateType is evaluated before the accumulated flag, so every element is still
            // typed after an earlier one fails. A null element counts as untyped.
            elementsTyped = element != null && element.calculateType(resolver, buildContext) && elementsTyped;
        }
        if (!elementsTyped) {
            return null;
        }
        if (type == null) {
            // An empty literal has no elements to agree on, so its element type is a fresh type
            // variable named a; for example, [] becomes a collection of a.
            Type elementType = elements.isEmpty()
                    ? new TypeVariableImpl("a") : coerceToCommonType(elements, "collection elements", buildContext);
            if (elementType == null) {
                return null;
            }
            // The inferred type is stored in the field, so a later call on this literal takes the
            // else branch and coerces the elements to that type.
            type = new CollectionTypeImpl(elementType);
        } else {
            Type elementType = getType().getElementType();
            for (int i = 0; i < elements.size(); i++) {
                // The first failed coercion stops the loop, and the earlier elements stay replaced
                // by their coerced forms.
                Term coerced = coerce(elements.get(i), elementType, buildContext);
                if (coerced == null) {
                    return null;
                }
                elements.set(i, coerced);
            }
        }
        // This is reached only after every element is typed and coerced.
        isTyped = true;
        return type;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitCollectionLiteral(this);
    }

    /**
     * Only the elements are compared, not the type, so two literals with equal elements but
     * different given types are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return elements.equals(((CollectionLiteralImpl) o).elements);
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }
}
