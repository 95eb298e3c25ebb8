/*
 * Constant literal carrying a primitive char, read through getValue.
 */
package fiber.core.api.term.literal;

public interface CharacterLiteral extends Literal {
    char getValue();
}
