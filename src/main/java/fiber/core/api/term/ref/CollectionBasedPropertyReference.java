package fiber.core.api.term.ref;

import fiber.core.api.entity.Property;

/**
 * A property of each element of a collection of structured values; the result is a collection.
 */
public interface CollectionBasedPropertyReference extends StructuredTypeChildReference {
    Property getProperty();

    String getPropertyName();
}
