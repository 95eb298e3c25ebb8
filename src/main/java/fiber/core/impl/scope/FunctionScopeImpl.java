/*
 * Function-body scope that turns a name into a parameter reference of its function type once
 * parameter visibility is on. It resolves nothing else and does not block outer scopes.
 */
package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.scope.FunctionScope;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.FunctionType;

public class FunctionScopeImpl extends AbstractScope implements FunctionScope {

    protected final FunctionType functionType;

    protected boolean parameterVisibility;

    public FunctionScopeImpl(FunctionType functionType) {

        this.functionType = functionType;
        // Parameters start hidden, so until setParameterVisibility(true) is called every value
        // name falls through to the scopes below.
        this.parameterVisibility = false;
    }

    @Override
    public Term resolveValueName(TermFactory factory, Location location, String name) {
        return this.parameterVisibility && this.functionType.hasParameter(name) ?
                factory.newParamReference(location, this.functionType, name) : null;
    }

    @Override
    public FunctionType getFunctionSignature() {
        return this.functionType;
    }

    @Override
    public void setParameterVisibility(boolean visible) {
        this.parameterVisibility = visible;
    }

    public boolean getParameterVisibility() {
        return this.parameterVisibility;
    }
}
