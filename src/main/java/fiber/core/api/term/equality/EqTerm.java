/*
 * Marker for a binary term testing its two operands for equality.
 */
package fiber.core.api.term.equality;

import fiber.core.api.term.BinaryTerm;

public interface EqTerm extends BinaryTerm {
}
