/*
 * Adds a name to a declaration that also carries annotations. Definition extends it with a name
 * setter.
 */
package fiber.core.api;

public interface NamedDeclaration extends Declaration, Annotations {

    public String getName();
}
