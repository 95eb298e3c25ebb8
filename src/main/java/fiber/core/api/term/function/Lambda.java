/*
 * Function-valued term with a body, whose type narrows to FunctionType.
 */
package fiber.core.api.term.function;

import fiber.core.api.term.Term;
import fiber.core.api.type.FunctionType;

public interface Lambda extends Term {
    Term getBody();

    FunctionType getType();
}
