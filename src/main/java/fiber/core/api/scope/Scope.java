package fiber.core.api.scope;

import fiber.core.api.Location;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.Type;

/**
 * Top layer in the object hierarchy which allows resolving type names
 * and value names.
 */
public interface Scope {
	/**
	 * The value token.
	 */
	String VALUE_TOKEN =  "value";

	/**
	 * Tries resolving a value name with the given term factory.
	 *
	 * @param factory	the factory for creating the term
	 * @param location	a location for the created term
	 * @param name	the name to resolve
	 * @return	the created term or null if the name could not be
	 * 		resolved.
	 */
	Term resolveValueName(TermFactory factory, Location location, String name);

	/**
	 * Tries resolving a type name.
	 *
	 * @param name	the name to resolve
	 * @return	the resolved type or null if the name could not be
	 * 		resolved.
	 */
	Type resolveTypeName(String name);

	/**
	 * Tries resolving a service name.
	 * @param name the service name to resolve
	 * @return the resolved service or null if the name could not be resolved.
	 */
	Service resolveServiceName(String name);

	/**
	 * Returns whether this scope may ever block scopes below it.
	 * If false, this scope will always allow scopes below it to be
	 * resolved.
	 *
	 * @return	true if this scope is a blocking scope, false else
	 */
	boolean isBlockingScope();

	/**
	 * Pushes the given delegate onto the stack. This will mean that the
	 * delegate will continue resolution if this scope does not resolve
	 * the requested symbol.
	 *
	 * @param scope	the scope to push
	 */
	void pushBlockedScope(Scope scope);

	/**
	 * Pops a scope from the stack and returns it. This should of course
	 * only pop scopes which have been previously pushed.
	 *
	 * @return	the scope which has been popped
	 */
	Scope popBlockedScope();

	/**
	 * Returns true if this scope is delegating to other scopes, false else.
	 *
	 * @return	true if this scope is delegating to other scopes, false else
	 */
	boolean hasBlockedScopes();
}
