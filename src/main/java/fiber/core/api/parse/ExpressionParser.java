package fiber.core.api.parse;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.util.Pair;

import java.util.Map;

/**
 * Base interface for parsing expressions in fiber.
 */
public interface ExpressionParser {
	/**
	 * Parses the given expression.
	 *
	 * @param expression	the expression to parse
	 * @param location	a location for error reporting
	 * @param context        build context to report errors into
	 * @return	the parsed term
	 */
	Term parseValueExpression(String expression, Location location, BuildContext context);


	/**
	 * Parses the given expression, which must represent a type.
	 *
	 * @param expression	the expression to parse
	 * @param location	a location for error reporting
	 * @param context	build context to report errors into
	 * @return	the parsed type
	 */
	Type parseTypeExpression(String expression, Location location, BuildContext context);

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
	Map<String, Pair<Type, Term>> parseParameterDeclarations(String expression, Location location, BuildContext context);
}
