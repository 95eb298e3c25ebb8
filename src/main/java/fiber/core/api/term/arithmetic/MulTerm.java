/*
 * Marker for a binary term multiplying its left and right operands.
 */
package fiber.core.api.term.arithmetic;

import fiber.core.api.term.BinaryTerm;

public interface MulTerm extends BinaryTerm {
}
