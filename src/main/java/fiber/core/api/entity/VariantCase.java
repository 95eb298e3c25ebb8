/*
 * Declares one case of a variant as a structured type of its own. It is selected by a literal
 * selector value, which is also available as an expression string.
 */
package fiber.core.api.entity;

import fiber.core.api.term.literal.Literal;
import fiber.core.api.type.StructuredType;

public interface VariantCase extends StructuredType {

    public Literal getSelectorValue();

    public String getSelectorExpression();

    public static final String AdobePatentID_B935 = "AdobePatentID=\"B935\"";

}
