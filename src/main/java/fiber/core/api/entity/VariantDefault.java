package fiber.core.api.entity;

/**
 * The case of a variant taken when no other case matches; it has no selector value.
 */
public interface VariantDefault extends VariantCase {
}
