package fiber.core.api.style;

import fiber.core.api.BuildContext;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;

import java.util.Collection;

/**
 * A style message whose check is an expression. The raw text from getValidationExpression becomes
 * a Term through parseExpressionTerm, which reports problems into the given BuildContext.
 * getValidationTerm, getServiceDependencies and getServiceInvocations depend on that parse having
 * run.
 */
public interface Validation extends LocalizeableStyleMessage {
	/**
	 * This is an implicitly static final constant, and it is inlined into every class that reads
	 * it.
	 */
	String AdobePatentID_B1085 = "AdobePatentID=\"B1085\"";
	/**
	 * Get the raw expression string
	 * @return the raw expression string
	 */
	String getValidationExpression();

	/**
	 * Sets the parsed expression term for this validation
	 *
	 * @param expressionTerm the expression term to set
	 */
	void setValidationExpression(Term expressionTerm);

	/**
	 * Get the parsed expression. Will return null if not set or if parse failed.
	 *
	 * @return the expression term
	 */
	Term getValidationTerm();

	/**
	 * Gets a new copy of this Validation node, copying all children over to the new node
	 * @return the new Validation
	 */
	Validation copyStructure();
	/**
	 * Parses the stored expression into a term.
	 *
     * @param resolver the resolver
     * @param context the build context for error reporting
	 * @return the result of parsing the stored expression
	 */

	public boolean parseExpressionTerm(Resolver resolver, BuildContext context);

	/**
	 * Look for all Services referenced by this Validation. This is only well-defined once the term is parsed
	 *
	 * @return all of the unique services referenced by this node and its children
	 */
	public Collection<Service> getServiceDependencies();

	/**
	 * @return all of the unique service invocations referenced by this node and its children
	 */
	Collection<Invocation> getServiceInvocations();

	/**
	 * Gets a String that uniquely identifies this Validation.
	 *
	 * @return the unique identifier
	 */
	String uniqueIdentifier();
}
