package fiber.core.api.term.ref;

/**
 * The enclosing structured value.
 */
public interface ThisReference extends Reference {
}
