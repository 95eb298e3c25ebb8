package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.scope.ServiceScope;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;

/**
 * Resolves the names of the functions of one service, as in {@code Service.fn(...)}.
 */
public class ServiceScopeImpl extends AbstractScope implements ServiceScope {

    // the scoped service
    protected final Service service;

    public ServiceScopeImpl(Service service) {
        this.service = service;
    }

    // Get a reference to the function with the given name in the service.
    @Override
    public Term resolveValueName(TermFactory factory, Location location, String name) {
        Function function = this.service.getFunction(name);
        return function != null ? factory.newFunctionReference(location, this.service, function) : null;
    }
}
