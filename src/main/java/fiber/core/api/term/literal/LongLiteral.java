/*
 * Constant literal carrying a primitive long, read through getValue.
 */
package fiber.core.api.term.literal;

public interface LongLiteral extends Literal {
    long getValue();
}
