/*
 * Term with exactly two operand terms, read through getLeft and getRight.
 */
package fiber.core.api.term;

public interface BinaryTerm extends Term {
    Term getLeft();

    Term getRight();
}
