/*
 * Marks a structured type child that can belong to an entity. isInline tells an inline child from
 * the others.
 */
package fiber.core.api.entity;

import fiber.core.api.type.StructuredTypeChild;

public interface EntityChild extends StructuredTypeChild {

    public boolean isInline();
}
