/*
 * A function literal whose FunctionType is given at construction and whose body is typed on
 * demand. getCalculatedType types the body, then either checks the body type against the declared
 * return type or, when none is declared, stores the body type as the return type. It then types
 * the parameter default values. It succeeds and sets isTyped only when no errors were recorded
 * during these steps.
 */
package fiber.core.impl.term.function;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.function.Lambda;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;

public class LambdaImpl extends AbstractTerm implements Lambda {

    private final Term body;
    /**
     * Tracked here and set only after a typing pass with no errors.
     */
    private boolean isTyped;

    public LambdaImpl(Location location, FunctionType functionType, Term body) {
        super(location, functionType);
        this.body = body;
        isTyped = false;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // Typing runs at most once, which matters because a successful pass may write the return
        // type into the shared function type.
        assert !isTyped;

        FunctionType functionType = (FunctionType) type;

        // The pushed count isolates this lambda's errors so the result depends only on them.
        buildContext.pushErrorCount();

        if (body.calculateType(resolver, buildContext)) {
            Type bodyType = body.getType();

            Type functionReturnType = functionType.getReturnType();
            if (functionReturnType != null) {
                if (!bodyType.isSubtypeOf(functionReturnType)) {
                    buildContext.error(location, "calculated type of body expression \"{0}\" is incompatible " +
                            "with declared function return type \"{1}\"",
                            bodyType.getExpression(), functionReturnType.getExpression());
                }
            }
            else {
                // This mutates the FunctionType passed to the constructor, so every holder of that
                // object sees the inferred return type.
                functionType.setReturnType(bodyType);
            }
        }

        // Runs even when the body failed to type, so errors in default values are still reported
        // in the same pass.
        functionType.calculateDefaultValueTypes(resolver, buildContext);

        if (buildContext.popErrorCount() == 0) {
            isTyped = true;
            return type;
        }
        else {
            return null;
        }
    }

    public boolean isTyped() {
        return isTyped;
    }

    public FunctionType getType() {
        return (FunctionType) type;
    }

    public Term getBody() {
        return body;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitLambda(this);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LambdaImpl lambda = (LambdaImpl) o;

        // Equality looks only at the body, so lambdas with different function types but equal
        // bodies compare equal.
        if (body != null ? !body.equals(lambda.body) : lambda.body != null) return false;

        return true;
    }

    public int hashCode() {
        return body != null ? body.hashCode() : 0;
    }
}
