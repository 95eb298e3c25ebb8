package fiber.core.api.view;

/**
 * A source property that is part of the identity of its view.
 */
public interface SourceIdProperty extends SourceProperty {
}
