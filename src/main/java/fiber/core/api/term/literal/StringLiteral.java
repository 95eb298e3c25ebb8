/*
 * Constant literal carrying a String value, read through getValue.
 */
package fiber.core.api.term.literal;

public interface StringLiteral extends Literal {
    String getValue();
}
