/*
 * Deprecated mix of an entity child and a named declaration that declares no members of its own.
 */
package fiber.core.api.entity;

import fiber.core.api.NamedDeclaration;

@Deprecated
public interface NamedEntityChild extends EntityChild, NamedDeclaration {
}
