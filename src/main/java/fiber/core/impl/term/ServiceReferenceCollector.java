/*
 * Walks a term and gathers the service of each function reference the walk reaches, without
 * duplicates and in first-seen order, leaving out the standard functions service unless the caller
 * asks for it.
 */
package fiber.core.impl.term;

import fiber.core.api.Model;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.FunctionReference;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the services whose functions a term references directly, optionally without the
 * builtin standard functions service.
 */
public class ServiceReferenceCollector extends TermVisitorBase {

    private Set<Service> services;
    private boolean includeStandard;

    /**
     * Both fields are reset on each call, so one collector can serve several terms one after
     * another; the flag keeps its last value after the call returns.
     */
    public Set<Service> collect(Term t, boolean includeStandard) {
        this.services = new LinkedHashSet<Service>();
        this.includeStandard = includeStandard;
        t.accept(this);
        return services;
    }

    public Object visitFunctionReference(FunctionReference ref) {
        if (includeStandard || !isStandard(ref.getService())) {
            services.add(ref.getService());
        }
        return ref;
    }

    /**
     * The test is by service name alone; the invocation collector uses it too, to leave out calls
     * of standard functions.
     */
    static boolean isStandard(Service service) {
        return Model.STANDARD_FUNCTIONS_SERVICE.equals(service.getName());
    }
}
