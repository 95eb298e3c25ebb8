/*
 * Marker for a unary term that logically negates its operand.
 */
package fiber.core.api.term.logic;

import fiber.core.api.term.UnaryTerm;

public interface NotTerm extends UnaryTerm {
}
