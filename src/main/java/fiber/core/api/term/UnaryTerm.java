/*
 * Term with a single operand term, reached through getOperand.
 */
package fiber.core.api.term;

public interface UnaryTerm extends Term {
    Term getOperand();
}
