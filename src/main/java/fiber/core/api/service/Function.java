package fiber.core.api.service;

import fiber.core.api.NamedDeclaration;
import fiber.core.api.term.Term;
import fiber.core.api.type.FunctionType;

import java.util.List;

/**
 * A function is a value that must be computed when needed.
 * It can have zero or more parameters and an optional return type.
 */
public interface Function extends NamedDeclaration {
	/**
	 * Constants declared in an interface are implicitly public, static and final, so every
	 * implementer of Function inherits this one. Because it is a compile-time constant, its value
	 * is copied into any class that reads it, and those classes must be recompiled after a change.
	 * Service declares a field with the same name and value. A type that implements both
	 * interfaces cannot use the simple name without a compile error for the ambiguous reference,
	 * so it has to write Function.NAME or Service.NAME.
	 */
	String AdobePatentID_B1086 = "AdobePatentID=\"B1086\"";
	/**
	 * Returns the expression representing the parameter list.
	 *
	 * @return the expression representing the parameter list
	 */
	String getParametersExpression();

	/**
	 * Returns the expression representing the parameter list, built from
	 * the parameter list of this function.
	 *
	 * @return the expression representing the parameter list
	 */
	String getParametersExpressionFromParameterList();

	/**
	 * Returns the argument list expression.
	 *
	 * @return	an expression representing the argument list
	 */
	@Deprecated
	String getArgumentListExpression();

	/**
	 * Returns the return type expression. This method may return null
	 * if the return type was not specified.
	 *
	 * @return	the type expression of the value returned by the function
	 */
	String getReturnTypeExpression();

	/**
	 * Returns the expression representing the body of the function.
	 *
	 * @return	the expression representing the body of the function
	 */
	String getBodyExpression();

	/**
	 * Returns all formal parameters of this function.
	 *
	 * @return a list of the parameters
	 */
	List<Parameter> getParameters();

	/**
	 * Returns the formal parameter with the given name.
	 *
	 * @param name
	 * 			the name of the parameter which will be returned
	 * @return	the parameter. If it is not found, it will return null.
	 */
	Parameter getParameter(String name);

	/**
	 * Returns the formal parameter for the given position in the parameter list.
	 *
	 * @param position 	the position of the parameter which should be returned. It starts at index 0.
	 * @return			the parameter for the given position
	 */
	Parameter getParameterByPosition(int position);

	/**
	 * Adds a new parameter to this function.
	 * @param parameter the parameter which should be added to this function
	 */
	void addParameter(Parameter parameter);

	/**
	 * Adds a new parameter to the specified position to this function.
	 * @param parameter the parameter which should be added to this function
	 * @param position  the position at which the parameter will be added
	 */
	void addParameterAtPosition(Parameter parameter, int position);

	/**
	 * Removes a parameter from this function.
	 * @param name the name of the parameter which should be removed from this function
	 * @return the parameter which was removed
	 */
	Parameter removeParameter(String name);

	/**
	 * Removes a parameter from this function. The parameter is supposed to be identified
	 * by its position in the parameter list.
	 * @param position 	the position of the parameter which should be removed.
	 * 					It starts at index 0.
	 * @return			the parameter which was removed
	 */
	Parameter removeParameterAtPosition(int position);

	/**
	 * Returns the return type declaration.
	 * @return the return type declaration for this function
	 */
	ReturnTypeDeclaration getReturnTypeDeclaration();

	/**
	 * Sets the return type declaration.
	 * @param r the return type declaration
	 */
	void setReturnTypeDeclaration(ReturnTypeDeclaration r);

	/**
	 * Whether the return type was explicitly specified or implicitly inferred.
	 *
	 * @return	true if the return type was explicitly specified, false else.
	 */
	boolean isExplicitlyTyped();

	/**
	 * Returns the function signature of this function.
	 *
	 * @return	the function signature of the function or null
	 */
	FunctionType getSignature();

	/**
	 * Returns the function type which is obtained from this function.
	 *
	 * @return a function type which corresponds to this function
	 */
	FunctionType getType();

	/**
	 * Returns whether this function is a function prototype.
	 *
	 * @return true if this function is a function prototype, false else
	 */
	boolean isPrototype();

	/**
	 * Returns the body of the function if the term is parsed. If the body is not parsed
	 * yet, this method returns null.
	 *
	 * @return	the body of the function if parsed or null
	 */
	Term getBody();
}
