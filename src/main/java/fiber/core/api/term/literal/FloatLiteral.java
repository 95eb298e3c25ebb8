/*
 * Constant literal carrying a primitive float, read through getValue.
 */
package fiber.core.api.term.literal;

public interface FloatLiteral extends Literal {
    float getValue();
}
