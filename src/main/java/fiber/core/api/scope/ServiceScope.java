package fiber.core.api.scope;

/**
 * The scope of a service, resolving the names of its functions.
 */
public interface ServiceScope extends Scope {
}
