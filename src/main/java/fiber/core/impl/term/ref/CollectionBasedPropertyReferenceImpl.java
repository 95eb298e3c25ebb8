/*
 * Types a property access applied to each element of a collection. The base term is typed first,
 * and its element (leaf) type must be a structured type. The property's own type comes either from
 * its declaration or from typing its terms inside that leaf type's scope. The result is a
 * collection of the property type, and failures are recorded in the build context and yield a null
 * type.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.CollectionBasedPropertyReference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.impl.type.CollectionTypeImpl;

public class CollectionBasedPropertyReferenceImpl extends AbstractTypeChildReference implements CollectionBasedPropertyReference {
    /**
     * Same object as the inherited typeChild, held here with its Property type.
     */
    private Property property;

    public CollectionBasedPropertyReferenceImpl(Location location, Term baseTerm, Property property) {
        super(location, baseTerm, property);

        this.property = property;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        assert !isTyped();

        // If the base term cannot be typed, nothing further is checked and null is returned; the
        // base term is expected to report its own errors.
        if (baseTerm.calculateType(resolver, buildContext)) {
            if (!baseTerm.getType().isCollectionType() || !baseTerm.getType().getLeafType().isStructuredType()) {
                buildContext.error(
                    location,
                    "collection-based property reference \"{0}\" on a value that is not a collection of structured types \"{1}\"",
                    property.getName(),
                    baseTerm.getType().getExpression()
                );
            }

            Type propertyType;

            if (property.hasDeclaredType()) {
                propertyType = property.getDeclaredType();
            } else {
                // The leaf type becomes the resolution scope while the property's terms are typed,
                // so names inside them resolve against the element type; the pop below pairs with
                // this push.
                resolver.pushTypeScope(baseTerm.getType().getLeafType());

                if (property.typeTerms(resolver, buildContext)) {
                    propertyType = property.getType();
                } else {
                    propertyType = null;
                }

                resolver.popScope();
            }

            if (propertyType != null) {
                StructuredType structType = (StructuredType) baseTerm.getType().getLeafType();

                // Identity, not equals: the property must be the very object the element type
                // returns for its name, which ties it to that type.
                if (property == structType.getProperty(property.getName())) {
                    // For example, a base of type collection-of-Person with a property age of type
                    // Integer gives a collection of Integer.
                    return new CollectionTypeImpl(propertyType);
                } else {
                    // this can only really happen if the wrong resolver has been passed in (or the wrong resolution scope has been pushed)
                    buildContext.error(
                        location,
                        "internal error: property \"{0}\" incompatible or undefined on type \"{1}\"",
                        property.getName(),
                        structType.getName()
                    );
                }
            }
        }

        return null; // if things have gone wrong we can't calculate type, build context will contain errors
    }

    @Override
    public String getPropertyName() {
        return property.getName();
    }

    @Override
    public Property getProperty() {
        return property;
    }

    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitCollectionBasedPropertyReference(this);
    }
}
