package fiber.core.api.scope;

import fiber.core.api.type.Type;

/**
 * The scope of a type, whose members resolve through "this".
 */
public interface TypeScope extends Scope {
	/**
	 * Returns the scoped type, the type "this" refers to.
	 *
	 * @return	the scoped type
	 */
	Type getType();
}
