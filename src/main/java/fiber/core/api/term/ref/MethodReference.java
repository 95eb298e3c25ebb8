/*
 * Child reference to a structured type's method, giving the method and its name.
 */
package fiber.core.api.term.ref;

import fiber.core.api.entity.Method;

public interface MethodReference extends StructuredTypeChildReference {
    Method getMethod();

    String getMethodName();
}
