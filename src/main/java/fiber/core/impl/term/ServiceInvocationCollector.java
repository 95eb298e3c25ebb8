package fiber.core.impl.term;

import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the unique invocations of service functions in a term; calls of the builtin standard
 * functions are left out.
 */
public class ServiceInvocationCollector extends TermVisitorBase {

    private Set<Invocation> invocations;

    public Set<Invocation> collect(Term t) {
        invocations = new LinkedHashSet<Invocation>();
        t.accept(this);
        return invocations;
    }

    public Object visitInvocation(Invocation invocation) {
        if (invocation.getTarget() instanceof FunctionReference
                && !ServiceReferenceCollector.isStandard(((FunctionReference) invocation.getTarget()).getService())) {
            invocations.add(invocation);
        }
        return super.visitInvocation(invocation);
    }
}
