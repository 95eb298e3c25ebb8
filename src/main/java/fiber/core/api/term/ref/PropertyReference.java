/*
 * Child reference to a structured type's property, giving the property and its name.
 */
package fiber.core.api.term.ref;

import fiber.core.api.entity.Property;

public interface PropertyReference extends StructuredTypeChildReference {
    Property getProperty();

    String getPropertyName();
}
