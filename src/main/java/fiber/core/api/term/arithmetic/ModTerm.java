/*
 * Marker for a binary term taking the remainder of left by right.
 */
package fiber.core.api.term.arithmetic;

import fiber.core.api.term.BinaryTerm;

public interface ModTerm extends BinaryTerm {
}
