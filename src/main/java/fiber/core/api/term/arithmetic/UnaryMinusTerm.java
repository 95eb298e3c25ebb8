/*
 * Marker for a unary term negating its single operand.
 */
package fiber.core.api.term.arithmetic;

import fiber.core.api.term.UnaryTerm;

public interface UnaryMinusTerm extends UnaryTerm {
}
