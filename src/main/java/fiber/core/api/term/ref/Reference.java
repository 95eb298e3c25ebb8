package fiber.core.api.term.ref;

import fiber.core.api.term.Term;

/**
 * A term naming something: a property, method, function, parameter, source or this.
 */
public interface Reference extends Term {
    /**
     * The reference this one stands for; a late-bound reference gives its typed target.
     */
    Reference getResolved();
}
