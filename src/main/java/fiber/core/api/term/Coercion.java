package fiber.core.api.term;

/**
 * Converts the value of a term to the type returned by getType().
 */
public interface Coercion extends Term {
    Term getTerm();
}
