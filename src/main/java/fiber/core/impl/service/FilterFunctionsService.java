package fiber.core.impl.service;

import fiber.core.api.service.Function;
import fiber.core.api.type.Type;
import fiber.core.impl.LocationImpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The functions filters call: criteria functions {@code f(property, parameter)} returning boolean,
 * looked up by their comparison operation ("=", "contains", "&gt;", "&gt;=", "&lt;", "&lt;="),
 * and order functions {@code f(property)}, looked up by their direction ("asc", "desc").
 */
public class FilterFunctionsService extends BuiltinService
{

	// service name
	public static final String serviceName = "FilterFunctions";

	protected final static String PREDEFINED_FILTER = "predefined:filter";

	// The maps are declared before the constants, whose initializers fill them.
	private final static Map<String,Function> filterFunctions = new LinkedHashMap<>();
	private final static Map<String,Function> criteriaFunctions = new HashMap<>();
	private final static Map<String,Function> orderFunctions = new HashMap<>();

	private static final String[] CRITERION_ARGS = {"property", "value"}; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String[] ORDER_ARGS = {"property"}; //$NON-NLS-1$

	public static final Function EQUALS =
			createFunction(criteriaFunctions, "=", "equals", CRITERION_ARGS, new Type[] {ANY, ANY}, BOOLEAN); //$NON-NLS-1$ //$NON-NLS-2$

	public static final Function CONTAINS =
			createFunction(criteriaFunctions, "contains", "contains", CRITERION_ARGS, new Type[] {COLLECTION, ANY}, BOOLEAN); //$NON-NLS-1$ //$NON-NLS-2$

	public static final Function GREATER_THAN =
			createFunction(criteriaFunctions, ">", "greaterThan", CRITERION_ARGS, new Type[] {ANY, ANY}, BOOLEAN); //$NON-NLS-1$ //$NON-NLS-2$

	public static final Function GREATER_EQUALS =
			createFunction(criteriaFunctions, ">=", "greaterEquals", CRITERION_ARGS, new Type[] {ANY, ANY}, BOOLEAN); //$NON-NLS-1$ //$NON-NLS-2$

	public static final Function LESS_THAN =
			createFunction(criteriaFunctions, "<", "lessThan", CRITERION_ARGS, new Type[] {ANY, ANY}, BOOLEAN); //$NON-NLS-1$ //$NON-NLS-2$

	public static final Function LESS_EQUALS =
			createFunction(criteriaFunctions, "<=", "lessEquals", CRITERION_ARGS, new Type[] {ANY, ANY}, BOOLEAN); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * An order function yields the value it sorts by.
	 */
	public static final Function ASCENDING =
			createFunction(orderFunctions, "asc", "ascending", ORDER_ARGS, new Type[] {ANY}, ANY); //$NON-NLS-1$ //$NON-NLS-2$

	public static final Function DESCENDING =
			createFunction(orderFunctions, "desc", "descending", ORDER_ARGS, new Type[] {ANY}, ANY); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Looks up a criteria function by its comparison operation.
	 * @param operation    the operation text, e.g. "&gt;="
	 * @return      the function, or {@code null} if the operation is unknown
	 */
	public static Function matchCriteriaFunction(String operation)
	{
		return criteriaFunctions.get(operation);
	}

	/**
	 * Looks up an order function by its direction.
	 * @param direction    "asc" or "desc"
	 * @return      the function, or {@code null} if the direction is unknown
	 */
	public static Function matchOrderFunction(String direction)
	{
		return orderFunctions.get(direction);
	}

	/**
	 * Constructor.
	 */
	public FilterFunctionsService()
	{
		super(new LocationImpl(PREDEFINED_FILTER), serviceName, filterFunctions);
	}

	/**
	 * Builds a prototype and registers it in the service map and, under key, in the given lookup map.
	 */
	private static Function createFunction(Map<String,Function> lookup, String key, String name, String[] argNames,
			Type[] argTypes, Type returnType)
	{
		FunctionImpl f = FunctionImpl.newPrototype(new LocationImpl(PREDEFINED_FILTER + name),
				name, argNames, argTypes, returnType);
		filterFunctions.put(name, f);
		lookup.put(key, f);
		return f;
	}
}
