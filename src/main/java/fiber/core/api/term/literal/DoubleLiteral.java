/*
 * Constant literal carrying a primitive double, read through getValue.
 */
package fiber.core.api.term.literal;

public interface DoubleLiteral extends Literal {
    double getValue();
}
