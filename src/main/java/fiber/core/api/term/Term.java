package fiber.core.api.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.Type;

/**
 * A node of an expression tree. Equality is structural and ignores the location.
 */
public interface Term {
    Location getLocation();

    /**
     * Null until the term has been typed.
     */
    Type getType();

    boolean isTyped();

    /**
     * Types this term and its children. Returns true when typed; errors go to the build context.
     */
    boolean calculateType(Resolver resolver, BuildContext buildContext);

    /**
     * Returns this term if it already has the given type, else a coercion of it to that type.
     */
    Term asType(Type type);

    /**
     * True exactly for instances of Literal.
     */
    boolean isLiteral();

    Object accept(TermVisitor visitor);
}
