/*
 * Reference to a service function, giving the function, its name and its service.
 */
package fiber.core.api.term.ref;

import fiber.core.api.service.Function;
import fiber.core.api.service.Service;

public interface FunctionReference extends Reference {
    Function getFunction();

    String getFunctionName();

    Service getService();
}
