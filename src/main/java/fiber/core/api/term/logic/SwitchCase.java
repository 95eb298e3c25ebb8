package fiber.core.api.term.logic;

import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;

/**
 * One case of a switch term: its body is chosen when the selector equals the selector value.
 */
public interface SwitchCase {
    Literal getSelectorValue();

    Term getBody();
}
