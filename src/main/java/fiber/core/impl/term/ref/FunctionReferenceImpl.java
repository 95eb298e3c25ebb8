/*
 * Refers to a function of a service; its type is the function's signature, available once the
 * function's terms have been typed, and equality is by the referred function and service.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.type.Type;

public class FunctionReferenceImpl extends AbstractReference implements FunctionReference {
    public static final String AdobePatentID_B1086 = "ExampleCoPatentID=\"B1086\"";

    private final Service service;
    private final Function function;

    public FunctionReferenceImpl(Location location, Service service, Function function) {
        super(location);

        this.service = service;
        this.function = function;
    }

    public String getFunctionName() {
        return function.getName();
    }

    public Service getService() {
        return service;
    }

    public Function getFunction() {
        return function;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // A null type signals that typing the function's terms failed; the errors go to the build
        // context.
        return function.typeTerms(resolver, buildContext) ? function.getSignature() : null;
    }

    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitFunctionReference(this);
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		FunctionReferenceImpl that = (FunctionReferenceImpl) o;

		// Both function and service must match; hashing below uses only the function, so equal
		// references still hash the same.
		if (!function.equals(that.function)) {
			return false;
		}
		if (!service.equals(that.service)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return function.hashCode();
	}
}
