/*
 * Marker for a binary term joining two operands with logical or.
 */
package fiber.core.api.term.logic;

import fiber.core.api.term.BinaryTerm;

public interface OrTerm extends BinaryTerm {
}
