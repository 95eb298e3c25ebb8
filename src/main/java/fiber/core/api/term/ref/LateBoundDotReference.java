package fiber.core.api.term.ref;

/**
 * A "base.name" reference whose target is chosen when the base is typed; see getResolved().
 */
public interface LateBoundDotReference extends Reference {
}
