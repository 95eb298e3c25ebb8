package fiber.core.api.term.function;

import fiber.core.api.type.MethodType;

/**
 * A lambda declared within a structured type.
 */
public interface MethodLambda extends Lambda {
    MethodType getType();
}
