package fiber.core.api.entity;

/**
 * The integer data property holding an entity's version.
 */
public interface VersionProperty extends DataProperty {
}
