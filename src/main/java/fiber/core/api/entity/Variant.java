package fiber.core.api.entity;

import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.view.ViewChild;

import java.util.Collection;
import java.util.Map;

public interface Variant extends EntityChild, ViewChild {

    public String getSelectorExpression();

    public Term getSelectorTerm();

    public Collection<VariantCase> getCases();

    /**
     * Cases are keyed by their literal selector value. The default case is held separately.
     */
    public Map<Literal, VariantCase> getCaseMap();

    public VariantDefault getDefault();

    public VariantCase addCase(VariantCase variantCase);

    public void setDefault(VariantDefault defaultCase);

    /**
     * The flags choose whether standard services are included and whether services reached through
     * derived properties in the selector are added.
     */
    public Collection<Service> getSelectorServiceReferences(boolean includeStandardService, boolean closure);

    public static final String AdobePatentID_B935 = "AdobePatentID=\"B935\"";
}
