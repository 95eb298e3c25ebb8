package fiber.core.api.entity;

import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.FunctionReference;

import java.util.Collection;

/**
 * A property whose value is computed from its value expression rather than stored.
 */
public interface DerivedProperty extends Property {

    public String getValueExpression();

    public Term getValueTerm();

    public void setValueTerm(Term valueTerm);

    public boolean isConstraint();

    /**
     * With closure, the services referenced by derived properties this one depends on are included.
     */
    public Collection<Service> getServiceReferences(boolean includeStandard, boolean closure);

    public Collection<Property> getPropertyRoots();

    public Collection<FunctionReference> getFunctionReferences();
}
