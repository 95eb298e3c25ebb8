/*
 * Holds a return type written as a type expression and resolves it into a Type when parseTerms
 * runs with the given Resolver, moving to the parsed state only when that step reports no errors.
 * getType refuses to answer until a type has been assigned, and unresolvedEquals compares the
 * expression alone.
 */
package fiber.core.impl.service;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.ReturnTypeDeclaration;
import fiber.core.api.type.Type;
import fiber.core.impl.AbstractDeclaration;

public class ReturnTypeDeclarationImpl extends AbstractDeclaration implements ReturnTypeDeclaration {
    protected static final String TYPE_NOT_YET_RESOLVED = "type not yet resolved";

    protected final String typeExpression;
    /**
     * Null until parseTerms assigns it, so getType throws before then.
     */
    protected Type type;

    public ReturnTypeDeclarationImpl(Location location, String typeExpression) {
        super(location);
        this.typeExpression = typeExpression;
    }

    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitReturnTypeDeclaration(this);
    }

    public String getTypeExpression() {
        return typeExpression;
    }

    public Type getType() {
        if (type == null) throw new IllegalStateException(TYPE_NOT_YET_RESOLVED);
        return type;
    }

    /*
     * Parse terms
     * 1. resolve type expression
     */
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        // instrument
        buildContext.pushErrorCount();

        // resolve type expression
        type = resolver.resolveTypeExpression(typeExpression, location, buildContext);

        // On success, advance state
        if (buildContext.popErrorCount() == 0) {
            // The type is stored even when errors were reported; only the state change depends on
            // a clean error count.
            buildState = BUILD_STATE_PARSED;
        }
        return termsParsed();
    }

    public boolean unresolvedEquals(Declaration declaration) {
        boolean result = true;
        if (this == declaration) {
            result = true;
        } else if (declaration == null || getClass() != declaration.getClass()) {
            result = false;
        } else {
            ReturnTypeDeclarationImpl otherDeclaration = (ReturnTypeDeclarationImpl) declaration;
            // Null-safe comparison: two declarations whose expressions are both null compare
            // equal.
            if ((typeExpression != null) ? !typeExpression.equals(otherDeclaration.typeExpression) : otherDeclaration.typeExpression != null) {
                result = false;
            }
        }
        return result;
    }
}
