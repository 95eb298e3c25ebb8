package fiber.core.api.scope;

import fiber.core.api.BuildContext;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.util.Pair;

import java.util.Map;

/**
 * <p>Provides a unified way for simple name resolution for terms, coordinating both
 * type resolution and value resolution by maintaining a stack of scopes.</p>
 *
 * <p>Resolution is done by delegating to all scopes currently on the stack in descending order
 * until one scope is found which is not skipping resolution.</p>
 */
public interface Resolver {
	/**
	 * @return the current model
	 */
	Model getModel();

	/**
	 * Returns the object which maintains the base types of the model currently in scope.
	 *
	 * @return a structure maintaining the base types
	 */
	BaseTypes getBaseTypes();

	/**
	 * Returns the definition factory for the model currently in scope.
	 *
	 * @return a definition factory
	 */
	DefinitionFactory getDefinitionFactory();

	/**
	 * Returns the term factory for the model currently in scope.
	 *
	 * @return a term factory
	 */
	TermFactory getTermFactory();

	/**
	 * Pushes the given type as a scope to the stack. This can be for
	 * example a type in an entity hierarchy.
	 *
	 * @param type	the type to push onto the stack
	 */
	void pushTypeScope(Type type);

	/**
	 * Pushes a style validation scope for the given property to the stack.
	 *
	 * @param property	the validation property which should be added
	 */
	void pushStyleValidationScope(Property property);

	/**
	 * Pushes a function scope for the given function signature to the scope stack.
	 * It provides access to the parameters of the function.
	 *
	 * @param functionSignature the function signature for which a function scope
	 *                          should be pushed
	 */
	void pushFunctionScope(FunctionType functionSignature);

	/**
	 * Pops the last scope from the scope stack and returns it.
	 *
	 * @return	the popped scope
	 */
	Scope popScope();

	/**
	 * Tries resolving the given string as a type expression.
	 *
	 * @param expression	the expression to resolve
	 * @param location	a location for error reporting
	 * @param buildContext the current context
	 * @return	a type or null if resolution fails but no error occurred
	 */
	Type resolveTypeExpression(String expression, Location location, BuildContext buildContext);

	/**
	 * Parses the given expression, which must represent a formal parameter
	 * declaration.  The format of the expression depends on the implementation,
	 * but all implementations are expected to support the following formats:
	 * <ol>
	 * <li>A single parameter: {@code parameter}</li>
	 * <li>A single typed parameter: {@code parameter : type}</li>
	 * <li>A single parameter with a default value: {@code parameter : type = term}</li>
	 * <li>A list of parameters: {@code parameter1, parameter2, ...}, where
	 * each parameter must follow the same rules as above</li>
	 * </ol>
	 * @param expression         the expression to parse
	 * @param location           a location for error reporting
	 * @param context            the build context
	 * @return                   a Map from parameter names to Pairs consisting of a parameter type followed by
	 *                           the default parameter value (as a term); the default parameter value can
	 *                           be null to indicate "no default parameter value"
	 */
	Map<String, Pair<Type, Term>> parseParameterDeclarations (String expression, Location location, BuildContext context);

	/**
	 * Parses and resolves the given expression in the current context.
	 *
	 * @param expression	the expression to parse
	 * @param location	a location for error reporting
	 * @param context	the build context for error reporting
	 * @return	the parsed term with full name resolution
	 */
	Term parseTerm(String expression, Location location, BuildContext context);

	/**
	 * Builds a term from the given input.
	 *
	 * @param expression	the expression to resolve
	 * @param location	a location for error reporting
	 * @param context	the build context for error reporting
	 * @return                           the created term
	 */
	Term buildTerm(String expression, Location location, BuildContext context);

	/**
	 * Builds a term from the given input, resolving the expression
	 * against the given entity.
	 *
	 * @param expression	the expression to resolve
	 * @param location	a location for error reporting
	 * @param ambientEntity	the entity expression to resolve the term against
	 * @param context	the build context for error reporting
	 * @return	the created term
	 */
	Term buildEntityTerm(String expression, Location location, Entity ambientEntity, BuildContext context);

	/**
	 * Checks if a possible guard state satisfies the actual guard state.
	 *
	 * @param buildContext        the current build context
	 * @param possibleGuardState  the guard state against which the
	 *                            guard should be checked
	 * @param actualGuardState    the state which potentially matches the
	 *                            guard state
	 * @return     whether the guard state is available in the actual guard state
	 */
	boolean checkGuardSatisfaction(BuildContext buildContext, Term possibleGuardState, Term actualGuardState);

	/**
	 * Returns the ambient entity currently set. This may return null.
	 *
	 * @return	the ambient entity or null
	 */
	Entity getAmbientEntity();

	/**
	 * Returns the ambient style validation property currently set. This may return null.
	 *
	 * @return	the ambient style validation property or null
	 */
	Property getAmbientStyleValidationProperty();

	/**
	 * Returns the structured type of the innermost type scope. This may return null.
	 *
	 * @return	the structured type of the innermost type scope or null
	 */
	StructuredType getAmbientType();

	/**
	 * Returns the innermost ViewScope.
	 *
	 * @return	the innermost view scope
	 */
	ViewScope getAmbientViewScope();
}
