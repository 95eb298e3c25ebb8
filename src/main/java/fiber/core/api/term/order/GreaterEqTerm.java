/*
 * Marker for a binary term testing left greater than or equal to right.
 */
package fiber.core.api.term.order;

import fiber.core.api.term.BinaryTerm;

public interface GreaterEqTerm extends BinaryTerm {
}
