/*
 * A filter declaration that keeps its query text as is and parses its argument text into named
 * parameter bindings, each a type and a default term. parseTerms builds the bindings; typeTerms
 * wraps them in a method signature, runs the superclass typing and then types the defaults.
 * unresolve drops the bindings. Full equality includes the results of resolution, while
 * unresolvedEquals compares only the name and the source texts.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.type.MethodTypeImpl;
import fiber.core.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A filter whose query is passed through as opaque text. Only its arguments are parsed, as
 * parameter declarations, and they make up the signature.
 */
public class PassthroughFilterImpl extends AbstractFilter implements PassthroughFilter
{
    protected final String argumentsExpression;
    protected final String query;
    /**
     * Parameter name to its (type, default term) pair, in declaration order; null before
     * parseTerms and after unresolve.
     */
    protected Map<String, Pair<Type, Term>> parameterBindings;

    public PassthroughFilterImpl(Location location, String name, String argumentsExpression, String query)
    {
        super(location, name);
        this.argumentsExpression = argumentsExpression;
        this.query = query;
    }

    public boolean isPassthrough()
    {
        return true;
    }

    public String getArgumentsExpression()
    {
        return argumentsExpression;
    }

    public String getQuery()
    {
        return query;
    }

    public boolean parseTerms(Resolver resolver, BuildContext buildContext)
    {
        assert structureBuilt();
        buildContext.pushErrorCount();
        // Null, empty or whitespace-only argument text skips the parse and gives an empty map, so
        // "  " yields a signature with no parameters.
        parameterBindings = argumentsExpression != null && argumentsExpression.trim().length() > 0
                ? resolver.parseParameterDeclarations(argumentsExpression, location, buildContext)
                : new LinkedHashMap<String, Pair<Type, Term>>();
        // Only the errors counted since the push decide whether the state advances; the result
        // reads the state, so a parse with errors returns false.
        if (buildContext.popErrorCount() == 0)
            buildState = BUILD_STATE_PARSED;
        return termsParsed();
    }

    public boolean typeTerms(Resolver resolver, BuildContext buildContext)
    {
        assert termsParsed();
        buildContext.pushErrorCount();
        // The parameters keep their declared defaults; the return type is set by the superclass.
        signature = new MethodTypeImpl(resolver.getAmbientType(), parameterBindings, null);
        // The superclass step runs after the signature is built and before the default value types
        // are calculated.
        super.typeTerms(resolver, buildContext);
        signature.calculateDefaultValueTypes(resolver, buildContext);
        if (buildContext.popErrorCount() == 0)
            buildState = BUILD_STATE_TYPED;
        return termsTyped();
    }

    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator)
    {
        return validator.visitPassthroughFilter(this);
    }

    public void unresolve()
    {
        super.unresolve();
        // Cleared so that the next parseTerms rebuilds the bindings from the argument text.
        parameterBindings = null;
    }

    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;
        return equalsHelper((PassthroughFilterImpl)object, true);
    }

    public boolean unresolvedEquals(Declaration declaration)
    {
        if (this == declaration)
            return true;
        if (declaration == null || getClass() != declaration.getClass())
            return false;
        return equalsHelper((PassthroughFilterImpl)declaration, false);
    }

    protected boolean equalsHelper(PassthroughFilterImpl other, boolean includeResolution)
    {
        // State, guard and signature count only in full equality; in the unresolved comparison a
        // parsed and an unparsed filter with the same texts can match.
        if (includeResolution)
        {
            if (buildState != other.buildState) return false;
            if (guardTerm != null ? !guardTerm.equals(other.guardTerm) : other.guardTerm != null)
                return false;
            if (signature != null ? !signature.equals(other.signature) : other.signature != null)
                return false;
        }
        // The name is dereferenced here, so it must be non-null.
        if (!name.equals(other.name))
            return false;
        if (argumentsExpression != null ? !argumentsExpression.equals(other.argumentsExpression) : other.argumentsExpression != null)
            return false;
        return query != null ? query.equals(other.query) : other.query == null;
    }

    public int hashCode()
    {
        // Uses only the name, the argument text and the query, which both comparison modes check,
        // so filters equal in either mode hash alike.
        int result = name.hashCode();
        result = 29 * result + (argumentsExpression != null ? argumentsExpression.hashCode() : 0);
        result = 29 * result + (query != null ? query.hashCode() : 0);
        return result;
    }
}
