package fiber.core.api.service;

import fiber.core.api.Annotations;
import fiber.core.api.Declaration;
import fiber.core.api.type.Type;

/**
 * The return type of a function, as text and as a resolved Type.
 */
public interface ReturnTypeDeclaration  extends Declaration, Annotations {
	/**
	 * Gets the return type expression.
	 * @return the return type expression
	 */
	public String getTypeExpression();

	/**
	 * @return the type from the type expression.
	 */
	Type getType();
}
