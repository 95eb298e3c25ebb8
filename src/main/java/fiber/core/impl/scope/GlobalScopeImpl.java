package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.scope.GlobalScope;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.Type;

/**
 * Base scope of a model: resolves its types, its services (predefined ones included) and, as bare
 * names, the builtin functions of the standard functions service.
 */
public class GlobalScopeImpl extends AbstractScope implements GlobalScope {

    // the model whose names are resolved
    protected final Model model;

    public GlobalScopeImpl(Model model) {
        this.model = model;
    }

    // Builtin functions resolve to the service's own function instances, so missing(x) yields
    // StandardFunctionsService.MISSING.
    @Override
    public Term resolveValueName(TermFactory factory, Location location, String name) {
        Service builtins = this.model.getPredefinedService(Model.STANDARD_FUNCTIONS_SERVICE);
        return new ServiceScopeImpl(builtins).resolveValueName(factory, location, name);
    }

    @Override
    public Type resolveTypeName(String name) {
        return this.model.getType(name);
    }

    @Override
    public Service resolveServiceName(String name) {
        Service service = this.model.getService(name);
        return service != null ? service : this.model.getPredefinedService(name);
    }
}
