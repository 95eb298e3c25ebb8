/*
 * Term naming a parameter of a function signature, typed by looking the name up in that signature.
 * An unknown name reports an error and leaves the term untyped. Equality compares the name and the
 * type each reference's own signature gives that name.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;

import java.util.Objects;

/**
 * A parameter of the enclosing function, by name. Its type is the parameter's type.
 */
public class ParamReferenceImpl extends AbstractReference implements ParamReference {
    private final FunctionType functionType;
    private final String paramName;

    public ParamReferenceImpl(Location location, FunctionType functionType, String paramName) {
        super(location);
        this.functionType = functionType;
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        Type paramType = functionType.getParameterType(paramName);
        // getParameterType gives null for a name the signature lacks. The error is reported and
        // that null is still returned as the type.
        if (paramType == null) {
            buildContext.error(location, "unknown parameter \"{0}\"", paramName);
        }
        return paramType;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitParamReference(this);
    }

    /**
     * Compares the name and the parameter's type, not the function type, whose default values
     * may hold this reference.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParamReferenceImpl that = (ParamReferenceImpl) o;
        return paramName.equals(that.paramName)
                && Objects.equals(functionType.getParameterType(paramName), that.functionType.getParameterType(paramName));
    }

    @Override
    public int hashCode() {
        // Hashing by name alone stays consistent with equals, because equal references always
        // share a name.
        return paramName.hashCode();
    }
}
