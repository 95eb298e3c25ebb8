package fiber.core.api.scope;

/**
 * The base scope of a model: its types, its services and the builtin functions. Blocking scopes
 * never take it.
 */
public interface GlobalScope extends Scope {
}
