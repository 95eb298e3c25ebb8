/*
 * Resolves "base.name" lazily. Typing first types the base, then picks a concrete reference by the
 * base's type: a property or method of a structured type, or a property of a collection's
 * structured element type. That reference's type becomes its own. Once resolved, it stands for
 * that reference: getResolved, equals and hashCode forward to it, and PropertyReferenceImpl hands
 * equality back here so comparisons agree in either order. Visiting is refused until it has been
 * typed.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;

public class LateBoundDotReferenceImpl extends AbstractReference implements LateBoundDotReference {
    protected final Term base;
    protected final String name;

    /**
     * Null until typing picks a concrete reference, and stays null if no member matches the name.
     */
    protected Reference reference;

    public LateBoundDotReferenceImpl(Location location, Term base, String name) {
        super(location);

        this.base = base;
        this.name = name;
    }

    @Override
    public Reference getResolved() {
        if (!isTyped()) {
            throw new IllegalStateException("not yet resolved");
        }

        // Forwards so that a chain of late-bound references resolves to the final concrete one.
        return reference.getResolved();
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        assert !isTyped();

        if (base.calculateType(resolver, buildContext)) {
            if (base.getType().isStructuredType()) {
                StructuredType structType = (StructuredType) base.getType();

                // Properties are tried before methods, so a property wins when both share the
                // name.
                if (structType.getProperty(name) != null) {
                    reference = new PropertyReferenceImpl(location, base, structType.getProperty(name));
                } else if (structType.getMethod(name) != null) {
                    reference = new MethodReferenceImpl(location, base, structType.getMethod(name));
                } else {
                    buildContext.error(location, "unable to resolve name \"{0}\" in the context of type \"{1}\"", name, structType.getName());
                }
            } else if (base.getType().isCollectionType() && base.getType().getLeafType().isStructuredType()) {
                StructuredType structSingleType = (StructuredType) base.getType().getLeafType();

                if (structSingleType.getProperty(name) != null) {
                    reference = new CollectionBasedPropertyReferenceImpl(location, base, structSingleType.getProperty(name));
                } else {
                    buildContext.error(location, "reference \"{0}\" on a collection value of non-structured type \"{1}\"", name, base.getType().getLeafType().getExpression());
                }
            } else {
                buildContext.error(location, "reference \"{0}\" on a value of non-structured type \"{1}\"", name, base.getType().getExpression());
            }
        }

        // The chosen reference is typed here; its type, possibly null when its own typing fails,
        // becomes this reference's type.
        if (reference != null) {
            reference.calculateType(resolver, buildContext);
            return reference.getType();
        }

        return null; // any errors will have been registered inside build context
    }

    @Override
    public Object accept(TermVisitor visitor) {
        if (!isTyped()) {
            throw new IllegalStateException("not yet resolved");
        }

        return visitor.visitLateBoundDotReference(this);
    }

	/**
	 * If this reference has been resolved then it will be equal to either a dot reference or the result of that dot reference.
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
		// A different class can still be equal: a resolved reference equals whatever its target
		// equals, such as the property reference it resolved to.
		if (getClass() != o.getClass()) {
            assert reference == null || reference instanceof PropertyReference || reference instanceof MethodReference;
			return reference != null && reference.equals(o);
		}

		LateBoundDotReferenceImpl that = (LateBoundDotReferenceImpl) o;

		if (base != null ? !base.equals(that.base) : that.base != null) {
			return false;
		}
		if (name != null ? !name.equals(that.name) : that.name != null) {
			return false;
		}
		// Between two late-bound references the resolved targets must match too, so an unresolved
		// one never equals a resolved one with the same base and name.
		if (reference != null ? !reference.equals(that.reference) : that.reference != null) {
			return false;
		}

		return true;
	}

	/**
	 * A resolved reference hashes as its target, which it equals.
	 */
	@Override
	public int hashCode() {
		if (reference != null) {
			return reference.hashCode();
		}
		// Unresolved references hash by base and name with the usual 31 multiplier.
		int result = base != null ? base.hashCode() : 0;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}
}
