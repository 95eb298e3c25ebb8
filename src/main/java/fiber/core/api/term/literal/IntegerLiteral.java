/*
 * Constant literal carrying a primitive int, read through getValue.
 */
package fiber.core.api.term.literal;

public interface IntegerLiteral extends Literal {
    int getValue();
}
