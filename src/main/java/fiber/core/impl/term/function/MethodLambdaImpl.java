/*
 * Method lambda: it is built and typed like any lambda, but it exposes its type as a MethodType
 * and dispatches to visitMethodLambda.
 */
package fiber.core.impl.term.function;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.function.MethodLambda;
import fiber.core.api.type.MethodType;

/**
 * A lambda declared within a structured type; typed like any lambda.
 */
public class MethodLambdaImpl extends LambdaImpl implements MethodLambda {

    public MethodLambdaImpl(Location location, MethodType methodType, Term body) {
        super(location, methodType, body);
    }

    /**
     * The cast relies on the type field still holding the MethodType that was passed to the
     * constructor.
     */
    public MethodType getType() {
        return (MethodType) type;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitMethodLambda(this);
    }
}
