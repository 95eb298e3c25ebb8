package fiber.core.api.scope;

import fiber.core.api.type.FunctionType;

/**
 * The scope of a function, it provides access to the parameters of the function.
 */
public interface FunctionScope extends Scope {
	/**
	 * Returns the function type.
	 *
	 * @return the function type
	 */
	FunctionType getFunctionSignature();

	/**
	 * Manually sets whether the parameters of the function are visible.
	 *
	 * @param isVisible true if the parameters should be visible, false else
	 */
	void setParameterVisibility(boolean isVisible);

	/**
	 * Whether parameters should be visible.
	 *
	 * @return  true if the parameters should be visible, false else
	 */
	boolean getParameterVisibility();
}
