package fiber.core.api.term.literal;

import fiber.core.api.term.Term;

/**
 * A constant, typed at creation. Literals are equal when their class and value are.
 */
public interface Literal extends Term {
}
