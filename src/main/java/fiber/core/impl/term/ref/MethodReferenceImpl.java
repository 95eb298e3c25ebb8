/*
 * Term that reaches a method through a base term. getCalculatedType types the base first and
 * requires its type to be structured and to return this very method object for the method's name.
 * It then types the method's terms inside the base type's scope and yields the method signature;
 * any failure yields null. Equality covers the method and the base term, and defers to a
 * late-bound dot reference when compared with one.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Method;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;

/**
 * A method reached through a structured base term. Its type is the method's signature.
 */
public class MethodReferenceImpl extends AbstractTypeChildReference implements MethodReference {
    /**
     * The same object passed to the superclass constructor as the child, kept here under its
     * Method type.
     */
    protected final Method method;

    public MethodReferenceImpl(Location location, Term baseTerm, Method method) {
        super(location, baseTerm, method);

        this.method = method;
    }

    @Override
    public String getMethodName() {
        return method.getName();
    }

    @Override
    public Method getMethod() {
        return method;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // Precondition: this is called only while the term is still untyped.
        assert !isTyped();

        // If the base cannot be typed, null is returned and no error is added here.
        if (baseTerm.calculateType(resolver, buildContext)) {
            if (!baseTerm.getType().isStructuredType()) {
                buildContext.error(location, "method reference \"{0}\" on a value of non-structured type \"{1}\"",
                        method.getName(), baseTerm.getType().getExpression());
            } else if (method != ((StructuredType) baseTerm.getType()).getMethod(method.getName())) {
                // an identity check, as for properties
                buildContext.error(location, "internal error: method \"{0}\" incompatible or undefined on type \"{1}\"",
                        method.getName(), ((StructuredType) baseTerm.getType()).getName());
            } else {
                // The method's terms are typed in the scope of the base type, as a property's are.
                resolver.pushTypeScope(baseTerm.getType());
                boolean typed = method.typeTerms(resolver, buildContext);
                // The pushed scope is popped before the result is looked at, whichever value
                // typeTerms returned.
                resolver.popScope();
                return typed ? method.getSignature() : null;
            }
        }

        return null;
    }

    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitMethodReference(this);
    }

    /**
     * Equality with a {@link LateBoundDotReferenceImpl} is delegated to that reference.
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
            // For an object of another class, the result is true only if it is a
            // LateBoundDotReferenceImpl whose own equals accepts this reference. Any other class
            // gives false.
            return (o instanceof LateBoundDotReferenceImpl) && o.equals(this);
        }

        MethodReferenceImpl that = (MethodReferenceImpl) o;

        if (method != null ? !method.equals(that.method) : that.method != null) {
            return false;
        }
        if (baseTerm != null ? !baseTerm.equals(that.baseTerm) : that.baseTerm != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Example: a base hash of 7 and a method hash of 3 give 7 * 31 + 3 = 220. A null part
        // counts as 0.
        int result = baseTerm != null ? baseTerm.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        return result;
    }
}
