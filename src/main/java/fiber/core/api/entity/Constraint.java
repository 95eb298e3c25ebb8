package fiber.core.api.entity;

/**
 * A derived property of boolean type that must hold.
 */
public interface Constraint extends DerivedProperty {
}
