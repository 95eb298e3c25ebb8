/*
 * Constant literal carrying a primitive boolean, read through getValue.
 */
package fiber.core.api.term.literal;

public interface BooleanLiteral extends Literal {
    boolean getValue();
}
