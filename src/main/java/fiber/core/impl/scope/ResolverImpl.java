package fiber.core.impl.scope;

import fiber.core.api.BuildContext;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.parse.ExpressionParser;
import fiber.core.api.scope.Resolver;
import fiber.core.api.scope.Scope;
import fiber.core.api.scope.ScopeStack;
import fiber.core.api.scope.ViewScope;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.api.view.View;
import fiber.core.impl.parse.ExpressionParserImpl;
import fiber.core.impl.term.GuardSatisfactionChecker;
import fiber.core.util.Pair;

import java.util.Map;

public class ResolverImpl implements Resolver {

    // the model against which we are resolving
    protected final Model model;

    // the stack of scopes we are resolving names against
    protected final ScopeStack scopeStack;

    // the parser our resolver is working together with
    protected final ExpressionParser expressionParser;

    // utility for guard satisfaction checking
    protected final GuardSatisfactionChecker guardSatisfactionChecker;

    public ResolverImpl(Model model) {

        // init fields
        this.model = model;
        // The global scope is the stack base. Blocking scopes stop moving scopes once they reach
        // it, so global names always stay reachable.
        this.scopeStack = new ScopeStackImpl(new GlobalScopeImpl(model));
        this.expressionParser = new ExpressionParserImpl(model.getTermFactory(), this.scopeStack);
        // The checker is given this resolver, so it works against the same scope stack and model.
        this.guardSatisfactionChecker = new GuardSatisfactionChecker(this);

    }

    // retrieves the model we are resolving against
    public Model getModel() {
        return this.model;
    }

    @Override
    public BaseTypes getBaseTypes() {
        return this.model.getBaseTypes();
    }

    // retrieves the factory for model definitions
    @Override
    public DefinitionFactory getDefinitionFactory() {
        return this.model.getDefinitionFactory();
    }

    @Override
    public TermFactory getTermFactory() {
        return this.model.getTermFactory();
    }

    // pushes a type specific scope for the given type onto the scope stack
    @Override
    public void pushTypeScope(Type type) {

        // create the type scope
        if (type instanceof VariantCase) {

            // Variant cases are tested first, so a VariantCase never gets a view or plain type
            // scope.
            this.scopeStack.pushScope(new VariantCaseScopeImpl((VariantCase) type));

        } else if (type.isView())   {

            // The cast assumes isView() holds only for View instances; any other type would throw
            // here.
            this.scopeStack.pushScope(new ViewScopeImpl((View) type));

        } else {

            this.scopeStack.pushScope(new TypeScopeImpl(type));
        }

    }

    // pushes a type specific scope for the given function type onto the scope stack
    @Override
    public void pushFunctionScope(FunctionType functionType) {
        // The new function scope starts with its parameters hidden.
        this.scopeStack.pushScope(new FunctionScopeImpl(functionType));
    }

    // pops the current top scope off the scope stack and returns it
    @Override
    public Scope popScope() {
        // Popping a blocking scope also puts back every scope it blocked, so pushes and pops must
        // be paired in order.
        return this.scopeStack.popScope();
    }

    // resolves the given type expression
    @Override
    public Type resolveTypeExpression(String expression, Location location, BuildContext buildContext) {
        return this.expressionParser.parseTypeExpression(expression, location, buildContext);
    }

    // resolves function parameter declarations
    @Override
    public Map<String, Pair<Type, Term>> parseParameterDeclarations(String expression, Location location, BuildContext buildContext) {
        return this.expressionParser.parseParameterDeclarations(expression, location, buildContext);
    }

    // parses the term but does not type check it
    @Override
    public Term parseTerm(String expression, Location location, BuildContext buildContext) {
        // Type calculation is left to the caller; buildTerm does it and returns null when it
        // fails.
        return this.expressionParser.parseValueExpression(expression, location, buildContext);
    }

    // builds a term from a given term expression string
    @Override
    public Term buildTerm(String expression, Location location, BuildContext buildContext) {

        // parse the expression and type calculate the term
        Term term = this.parseTerm(expression, location, buildContext);

        // if calculation succeeded, return the term, else null is returned
        return term != null && term.calculateType(this, buildContext) ? term : null;
    }

    // builds an entity type specific term from a given term expression string
    @Override
    public Term buildEntityTerm(String expression, Location location, Entity entity, BuildContext buildContext) {

        // push the entity scope
        this.pushTypeScope(entity);

        // build the term we are looking for
        Term term = this.buildTerm(expression, location, buildContext);

        // pop the scope we have pushed
        this.popScope();

        // return the built term
        return term;
    }

    // checks whether the given value satisfies the given guard term
    @Override
    public boolean checkGuardSatisfaction(BuildContext buildContext, Term guardTerm, Term checkTerm) {
        // A null check term counts as satisfied, and the checker is not consulted.
        return checkTerm == null || this.guardSatisfactionChecker.check(buildContext, guardTerm, checkTerm);
    }

    /*
     * Determines the ambient entity: the ambient type, if that type is an entity.
     */
    @Override
    public Entity getAmbientEntity() {
        Type ambientType = this.scopeStack.getAmbientType();
        // Null when no type scope is on the stack or the ambient type is not an entity.
        return ambientType != null && ambientType.isEntity() ? (Entity)ambientType : null;
    }

    @Override
    public void pushStyleValidationScope(Property property) {
        // The ambient type is read before the push. Once the blocking scope is on the stack, it
        // takes all type scopes below it, and the ambient type would be null.
        this.scopeStack.pushScope(new StyleValidationScopeImpl(property, this.getAmbientType()));
    }

    @Override
    public Property getAmbientStyleValidationProperty() {
        return this.scopeStack.getAmbientStyleValidationProperty();
    }

    /*
     * Determines the ambient type by searching for the first scope, beginning with the current top,
     * that is a type scope.
     */
    @Override
    public StructuredType getAmbientType() {
        Type ambientType = this.scopeStack.getAmbientType();
        // Null when no type scope is found or the ambient type is not structured.
        return ambientType != null && ambientType.isStructuredType() ? (StructuredType)ambientType : null;
    }

    /**
     * Determines the ambient view scope by searching for the first view scope.
     */
    @Override
    public ViewScope getAmbientViewScope() {
        // Scopes held inside a blocking scope are not searched.
        return this.scopeStack.getAmbientViewScope();
    }
}
