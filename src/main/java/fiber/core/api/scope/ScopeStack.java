package fiber.core.api.scope;

import fiber.core.api.entity.Property;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;

/**
 * Interface that defines how one or several scopes are
 * managed on a stack.
 */
public interface ScopeStack extends Scope {
	/**
	 * Pushes another scope onto the scope stack.
	 *
	 * @param scope the scope to push
	 */
	void pushScope(Scope scope);

	/**
	 * Pops a scope from the scope stack.
	 *
	 * @return	the scope removed from the top of the stack
	 */
	Scope popScope();

	/**
	 * Returns an iterable to access the scopes. The order of iteration
	 * will be equivalent to the order in which the scopes are
	 * traversed.
	 *
	 * @return	an iterable of the scopes managed by this object
	 */
	Iterable<Scope> getScopes();

	/**
	 * Returns the innermost ambient type.
	 *
	 * @return	the innermost ambient type
	 */
	Type getAmbientType();

	/**
	 * Returns the innermost property under style validation.
	 *
	 * @return	the innermost property under style validation
	 */
	Property getAmbientStyleValidationProperty();

	/**
	 * Returns the innermost function signature. This may return null
	 * even if the collection of scopes is not empty.
	 *
	 * @return	the innermost function type or null
	 */
	FunctionType getAmbientFunctionSignature();

	/**
	 * Returns the innermost ViewScope.
	 *
	 * @return	the innermost view scope
	 */
	ViewScope getAmbientViewScope();
}
