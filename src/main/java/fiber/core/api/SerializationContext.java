package fiber.core.api;

/**
 * Marker for the state a serializer keeps on a model to write it back as it was read.
 */
public interface SerializationContext {
}
