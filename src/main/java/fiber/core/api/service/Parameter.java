package fiber.core.api.service;

import fiber.core.api.NamedDeclaration;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

/**
 * A formal parameter of a Function. Each part is exposed twice: as source text (type and default
 * value expressions) and in resolved form as a Type or a Term.
 */
public interface Parameter extends NamedDeclaration {
	/**
	 * Returns the type expression. This method may return null if the
	 * type was not specified.
	 *
	 * @return	the type expression of the value held by the parameter
	 */
	String getTypeExpression();

	/**
	 * Returns whether the parameter has a default value.
	 *
	 * @return	true if there is a default value expression, false else
	 */
	boolean hasDefaultValue();

	/**
	 * Returns the default value expression of the parameter. If the parameter does not have a default
	 * value, this expression will return null.
	 *
	 * @return	the default value expression of the parameter or null
	 */
	String getDefaultValueExpression();

	/**
	 * Gets the term value for the default value.
	 *
	 * @return the default value term
	 */
	Term getDefaultValueTerm();


	/**
	 * @return the type from the type expression.
	 */
	Type getType();
}
