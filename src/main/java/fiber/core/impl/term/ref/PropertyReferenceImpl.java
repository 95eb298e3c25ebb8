/*
 * Types a property access on a structured value. The base term is typed and must have a structured
 * type, and the property's type comes either from its declaration or from typing its terms inside
 * the base type's scope. The property must be the exact object the base type returns for its name.
 * Equality is by property and base term, with equality against a late-bound reference handed to
 * that reference.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;

public class PropertyReferenceImpl extends AbstractTypeChildReference implements PropertyReference {
    protected final Property property;

    public PropertyReferenceImpl(Location location, Term baseTerm, Property property) {
        super(location, baseTerm, property);

        this.property = property;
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
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        assert !isTyped();

        // An untyped base yields null without further messages, as the base reports its own
        // errors.
        if (baseTerm.calculateType(resolver, buildContext)) {
            if (!baseTerm.getType().isStructuredType()) {
                buildContext.error(
                    location,
                    "property reference \"{0}\" on a value of non-structured type \"{1}\"",
                    property.getName(),
                    baseTerm.getType().getExpression()
                );
                // Returning here keeps the StructuredType cast below from being reached with a
                // non-structured type.
                return null;
            }

            Type propertyType;

            if (property.hasDeclaredType()) {
                propertyType = property.getDeclaredType();
            } else {
                // Names in the property's terms resolve against the base type while it is pushed;
                // popping afterwards restores the caller's scope.
                resolver.pushTypeScope(baseTerm.getType());

                if (property.typeTerms(resolver, buildContext)) {
                    propertyType = property.getType();
                } else {
                    propertyType = null;
                }

                resolver.popScope();
            }

            if (propertyType != null) {
                StructuredType structType = (StructuredType) baseTerm.getType();

                // Identity comparison, so a property of the same name taken from another type is
                // rejected.
                if (property == structType.getProperty(property.getName())) {
                    return propertyType;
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
    public Object accept(TermVisitor visitor) {
        return visitor.visitPropertyReference(this);
    }

	/**
	 * Equality with a {@link LateBoundDotReferenceImpl} is delegated to that reference.
	 *
	 * @param o  an object to check for equality with
	 * @return  whether we are equal with the object
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			// Delegation lets a late-bound reference that resolved to an equal property reference
			// compare equal from this side too, keeping equals symmetric.
			return (o instanceof LateBoundDotReferenceImpl)  && o.equals(this);
		}

		PropertyReferenceImpl that = (PropertyReferenceImpl) o;

		if (property != null ? !property.equals(that.property) : that.property != null) {
			return false;
		}
		if (baseTerm != null ? !baseTerm.equals(that.baseTerm) : that.baseTerm != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Combines base term and property with the 31 multiplier; a late-bound reference resolved
		// to this one hashes the same, since it returns its target's hash.
		int result = baseTerm != null ? baseTerm.hashCode() : 0;
		result = 31 * result + (property != null ? property.hashCode() : 0);
		return result;
	}
}
