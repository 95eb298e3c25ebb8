/*
 * Builds a fixed registry of built-in function prototypes for the Builtin service when the class
 * loads, and offers static lookups over it. Each public Function constant is set by a call to
 * createFunction. That call checks that argument names, types and defaults line up, builds a
 * prototype with FunctionImpl.newPrototype, and records it in three static maps: name to function,
 * name to category, and category to an ordered list of names. Java runs static initializers in
 * textual order, so the maps declared above the constants already exist when each constant is
 * created. Every constructed service is handed the same name-to-function map that the static
 * queries read.
 */
package fiber.core.impl.service;

import fiber.core.api.service.Function;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.impl.LocationImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances keep no function data of their own; everything lives in the static maps filled while
 * the class initializes.
 */
public class StandardFunctionsService extends BuiltinService 
{

	// service name
	public static final String serviceName = "Builtin";

	/**
	 * Serves as the service location and as the prefix of each function's location. No separator
	 * is added, so the abs function gets the location string predefined:standardabs.
	 */
	protected final static String PREDEFINED_STANDARD = "predefined:standard";

	/** Category for DateTime functions. */
	public static final String CAT_DATETIME = "DateTime"; //$NON-NLS-1$

	/** Category for Collection functions. */
	public static final String CAT_COLLECTION = "Collection"; //$NON-NLS-1$

	/** Category for Conversion functions. */
	public static final String CAT_CONVERSION = "Conversion"; //$NON-NLS-1$

	/** Category for Math functions. */
	public static final String CAT_MATH = "Math"; //$NON-NLS-1$

	/** Category for String functions. */
	public static final String CAT_STRING = "String"; //$NON-NLS-1$

	
	// data structures
	
	private final static HashMap<String,Function> standardFunctions = new HashMap<>();
	/**
	 * Maps each function name to its category name; a name registered a second time keeps only the
	 * later category.
	 */
	private final static HashMap<String,String> categoryMap = new HashMap<>();
	/**
	 * Insertion-ordered, so categories iterate in the order their first function is declared:
	 * Collection, Conversion, DateTime, Math, String. Each list keeps names in declaration order
	 * and, unlike the two hash maps, would hold a repeated name twice.
	 */
	private final static LinkedHashMap<String,List<String>> categoryList = new LinkedHashMap<>();

	/**
	 * Shared argument names; as compile-time constants their values are inlined into the
	 * createFunction calls below.
	 */
	private static final String COLLECTION_STR = "collection"; //$NON-NLS-1$
	private static final String ITEM = "item"; //$NON-NLS-1$
	private static final String PART_STR = "part"; //$NON-NLS-1$
	private static final String VAL_STR = "value"; //$NON-NLS-1$
	private static final String DATE_STR = "date"; //$NON-NLS-1$
	private static final String NUM_STR = "number"; //$NON-NLS-1$
	private static final String STRING_STR = "string"; //$NON-NLS-1$
	private static final String SUB_STR = "substring"; //$NON-NLS-1$
	private static final String COUNT_STR = "count"; //$NON-NLS-1$
	private static final String SUB_STR1 = "substring1"; //$NON-NLS-1$
	private static final String  SUB_STR2 = "substring2"; //$NON-NLS-1$
	
    /**
     * The lookup key is the name string passed in, not the Java field name, so this one is found
     * as collectionAvg. It returns DOUBLE, while the other collection aggregates below return
     * NUMERIC.
     */
    public static final Function COLLECTIONAVG =
    		createFunction(CAT_COLLECTION, "collectionAvg", //$NON-NLS-1$
    				new String[] {COLLECTION_STR}, new Type[] {NUM_COLLECTION}, DOUBLE);

    public static final Function COLLECTIONMAX =
    		createFunction(CAT_COLLECTION, "collectionMax", //$NON-NLS-1$
    				new String[] {COLLECTION_STR}, new Type[] {NUM_COLLECTION}, NUMERIC);

    public static final Function COLLECTIONMIN =
    		createFunction(CAT_COLLECTION, "collectionMin", //$NON-NLS-1$
    				new String[] {COLLECTION_STR}, new Type[] {NUM_COLLECTION}, NUMERIC);

    public static final Function COLLECTIONSUM =
    		createFunction(CAT_COLLECTION, "collectionSum", //$NON-NLS-1$
    				new String[] {COLLECTION_STR}, new Type[] {NUM_COLLECTION}, NUMERIC);
    
    /**
     * Declares its argument as COLLECTION rather than the NUM_COLLECTION used by the aggregates
     * above.
     */
    public static final Function ISEMPTY =
    		createFunction(CAT_COLLECTION, "isEmpty",  //$NON-NLS-1$
    				new String[] {COLLECTION_STR}, new Type[] {COLLECTION}, BOOLEAN);

    /**
     * The single argument is named property and typed ANY rather than a collection type, although
     * it is filed under the Collection category.
     */
    public static final Function MISSING =
    		createFunction(CAT_COLLECTION, "missing",   //$NON-NLS-1$
    				new String[] {"property"}, new Type[] {ANY}, BOOLEAN); //$NON-NLS-1$

    /**
     * Takes the value first and the collection second; contains below uses the reverse order.
     */
    public static final Function PART =
    		createFunction(CAT_COLLECTION, "part",   //$NON-NLS-1$
    				new String[] {VAL_STR,COLLECTION_STR}, new Type[] {ANY,COLLECTION}, INTEGER);

    /**
     * Registered under the name sizeof, so isMember("sizeof") is true and isMember("size") is
     * false.
     */
    public static final Function SIZE =
    		createFunction(CAT_COLLECTION, "sizeof",  //$NON-NLS-1$
    				new String[] {COLLECTION_STR}, new Type[] {COLLECTION}, INTEGER);

    public static final Function CONTAINS =
    		createFunction(CAT_COLLECTION, "contains", new String[] {COLLECTION_STR,ITEM}, new Type[] {COLLECTION,ANY}, BOOLEAN);

    public static final Function COUNT =
    		createFunction(CAT_COLLECTION, "count",  new String[] {COLLECTION_STR}, new Type[] {COLLECTION}, INTEGER);

    /**
     * The conversion functions all accept ANY and differ only in name and return type.
     */
    public static final Function TOINTEGER =
    		createFunction(CAT_CONVERSION, "toInteger",  new String[] {VAL_STR}, new Type[] {ANY}, INTEGER);

    public static final Function TOLONG =
    		createFunction(CAT_CONVERSION, "toLong",  new String[] {VAL_STR}, new Type[] {ANY}, LONG);

    public static final Function TOFLOAT =
    		createFunction(CAT_CONVERSION, "toFloat",  new String[] {VAL_STR}, new Type[] {ANY}, FLOAT);

    public static final Function TODOUBLE =
    		createFunction(CAT_CONVERSION, "toDouble",  new String[] {VAL_STR}, new Type[] {ANY}, DOUBLE);

    public static final Function TOSTRING =
    		createFunction(CAT_CONVERSION, "toString",  new String[] {VAL_STR}, new Type[] {ANY}, STRING);
    
    /**
     * Uses the overload with defaults. Of the seven default slots only millisecond holds a term
     * (ZERO), and the other six are null. The defaults array must have the same length as the
     * types array, seven here, or createFunction throws.
     */
    public static final Function CREATEDATE =
    		createFunction(CAT_DATETIME, "createDate",   //$NON-NLS-1$
    				new String[] {"year", "month", "day", "hour", "minute", "second", "millisecond"},  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    				new Type[] {INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER},
    				new Term[] {null, null, null, null, null, null, ZERO}, DATE);
    
    /**
     * Same argument names, types and ZERO millisecond default as createDate; only the registered
     * name differs.
     */
    public static final Function CREATEDATEUTC =
    		createFunction(CAT_DATETIME, "createDateUTC",   //$NON-NLS-1$
    				new String[] {"year", "month", "day", "hour", "minute", "second", "millisecond"},  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    				new Type[] {INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER, INTEGER},
    				new Term[] {null, null, null, null, null, null, ZERO}, DATE);

    /**
     * The part argument is typed as a plain STRING, so no particular part names are required by
     * this declaration.
     */
    public static final Function DATEADD =
    		createFunction(CAT_DATETIME, "dateAdd",   //$NON-NLS-1$
    				new String[] {PART_STR, "units", DATE_STR},  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    				new Type[] {STRING, INTEGER, DATE}, DATE);

    public static final Function DATECOMPARE =
    		createFunction(CAT_DATETIME, "dateCompare",   //$NON-NLS-1$
    				new String[] {"date1", "date2"},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {DATE, DATE}, INTEGER);

    /**
     * Returns LONG, while dateCompare above returns INTEGER.
     */
    public static final Function DATEDIFF =
    		createFunction(CAT_DATETIME, "dateDiff",   //$NON-NLS-1$
    				new String[] {PART_STR, "date1", "date2"},  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    				new Type[] {STRING, DATE, DATE}, LONG);

    public static final Function DATEPART =
    		createFunction(CAT_DATETIME, "datePart",   //$NON-NLS-1$
    				new String[] {PART_STR, DATE_STR},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {STRING, DATE}, INTEGER);

    public static final Function DATEPARTUTC =
    		createFunction(CAT_DATETIME, "datePartUTC",   //$NON-NLS-1$
    				new String[] {PART_STR, DATE_STR},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {STRING, DATE}, INTEGER);
    
    public static final Function DAYOFWEEK =
    		createFunction(CAT_DATETIME, "dayOfWeek",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function DAYOFYEAR =
    		createFunction(CAT_DATETIME, "dayOfYear",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function DAYSINMONTH =
    		createFunction(CAT_DATETIME, "daysInMonth",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function DAYSINYEAR =
    		createFunction(CAT_DATETIME, "daysInYear",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function FIRSTDAYOFMONTH =
    		createFunction(CAT_DATETIME, "firstDayOfMonth",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETDAY =
    		createFunction(CAT_DATETIME, "getDay",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETDAYUTC =
    		createFunction(CAT_DATETIME, "getDayUTC",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETHOUR =
    		createFunction(CAT_DATETIME, "getHour",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    /**
     * Looked up as getHourUTC, the name string passed here, not by this field's name.
     */
    public static final Function GETHOURUTCUTC =
    		createFunction(CAT_DATETIME, "getHourUTC",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETMINUTE =
    		createFunction(CAT_DATETIME, "getMinute",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETMINUTEUTC =
    		createFunction(CAT_DATETIME, "getMinuteUTC",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETMONTH =
    		createFunction(CAT_DATETIME, "getMonth",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETMONTHUTC =
    		createFunction(CAT_DATETIME, "getMonthUTC",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETQUARTER =
    		createFunction(CAT_DATETIME, "getQuarter",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETSECOND =
    		createFunction(CAT_DATETIME, "getSecond",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETSECONDUTC =
    		createFunction(CAT_DATETIME, "getSecondUTC",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETMILLISECOND =
    		createFunction(CAT_DATETIME, "getMillisecond",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETMILLISECONDUTC =
    		createFunction(CAT_DATETIME, "getMillisecondUTC",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETYEAR =
    		createFunction(CAT_DATETIME, "getYear",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    public static final Function GETYEARUTC =
    		createFunction(CAT_DATETIME, "getYearUTC",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    /**
     * Takes an INTEGER year, not a DATE like the surrounding date functions.
     */
    public static final Function ISLEAPYEAR =
    		createFunction(CAT_DATETIME, "isLeapYear",  new String[] {"year"},  //$NON-NLS-1$
    				new Type[] {INTEGER}, BOOLEAN);

    /**
     * Both arrays are empty; their lengths are both zero, so the length checks in createFunction
     * pass.
     */
    public static final Function NOW =
    		createFunction(CAT_DATETIME, "now", new String[] {}, new Type[] {}, DATE);

    public static final Function TODAY =
    		createFunction(CAT_DATETIME, "today", new String[] {}, new Type[] {}, DATE);

    /**
     * Registered and looked up as weekOfYear.
     */
    public static final Function WEEK =
    		createFunction(CAT_DATETIME, "weekOfYear",  new String[] {DATE_STR},  //$NON-NLS-1$
    				new Type[] {DATE}, INTEGER);

    /**
     * The end date is the first argument and the start date the second.
     */
    public static final Function YEARS =
    		createFunction(CAT_DATETIME, "years",   //$NON-NLS-1$
    				new String[] {"endDate", "startDate"},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {DATE, DATE}, INTEGER);
    
    /**
     * Most math functions map NUMERIC to NUMERIC; sgn below is the one that returns INTEGER.
     */
    public static final Function ABS =
    		createFunction(CAT_MATH, "abs",  new String[] {NUM_STR},  //$NON-NLS-1$
    				new Type[] {NUMERIC}, NUMERIC);

    public static final Function CEILING =
    		createFunction(CAT_MATH, "ceiling",  new String[] {NUM_STR},  //$NON-NLS-1$
    				new Type[] {NUMERIC}, NUMERIC);

    public static final Function FIX =
    		createFunction(CAT_MATH, "fix",  new String[] {NUM_STR},  //$NON-NLS-1$
    				new Type[] {NUMERIC}, NUMERIC);

    public static final Function FLOOR =
    		createFunction(CAT_MATH, "floor",  new String[] {NUM_STR},  //$NON-NLS-1$
    				new Type[] {NUMERIC}, NUMERIC);

    public static final Function MAX =
    		createFunction(CAT_MATH, "max",   //$NON-NLS-1$
    				new String[] {"number1", "number2"},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {NUMERIC, NUMERIC}, NUMERIC);

    public static final Function MIN =
    		createFunction(CAT_MATH, "min",   //$NON-NLS-1$
    				new String[] {"number1", "number2"},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {NUMERIC, NUMERIC}, NUMERIC);

    public static final Function ROUND =
    		createFunction(CAT_MATH, "round",  new String[] {NUM_STR},  //$NON-NLS-1$
    				new Type[] {NUMERIC}, NUMERIC);

    public static final Function SGN =
    		createFunction(CAT_MATH, "sgn",  new String[] {NUM_STR},  //$NON-NLS-1$
    				new Type[] {NUMERIC}, INTEGER);

    /**
     * Returns CHAR, as chr does below.
     */
    public static final Function CHARAT =
    		createFunction(CAT_STRING, "charAt",    new String[] {STRING_STR, "position"},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {STRING, INTEGER}, CHAR);

    public static final Function CHR =
    		createFunction(CAT_STRING, "chr",  new String[] {VAL_STR},  //$NON-NLS-1$
    				new Type[] {INTEGER}, CHAR);

    public static final Function COMPARE =
    		createFunction(CAT_STRING, "compare", new String[] {"string1", "string2"},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {STRING, STRING}, INTEGER);

    public static final Function COMPARENOCASE =
    		createFunction(CAT_STRING, "compareNoCase",   //$NON-NLS-1$
    				new String[] {"string1", "string2"},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {STRING, STRING}, INTEGER);

    /**
     * The find family, endsWith and startsWith all take the substring first and the searched
     * string second.
     */
    public static final Function ENDSWITH =
    		createFunction(CAT_STRING, "endsWith",  new String[] {SUB_STR, STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING, STRING}, BOOLEAN);

    public static final Function FIND =
    		createFunction(CAT_STRING, "find",  new String[] {SUB_STR, STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING, STRING}, INTEGER);

    public static final Function FINDNOCASE =
    		createFunction(CAT_STRING, "findNoCase",  new String[] {SUB_STR, STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING, STRING}, INTEGER);

    public static final Function FINDLAST =
    		createFunction(CAT_STRING, "findLast",  new String[] {SUB_STR, STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING, STRING}, INTEGER);

    public static final Function FINDLASTNOCASE =
    		createFunction(CAT_STRING, "findLastNoCase",  new String[] {SUB_STR, STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING, STRING}, INTEGER);

    /**
     * Takes the character set first; spanExcluding and spanIncluding take it second.
     */
    public static final Function FINDONEOF =
    		createFunction(CAT_STRING, "findOneOf",  new String[] {"set", STRING_STR},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {STRING, STRING}, INTEGER);

    /**
     * Argument order is substring, target string, then the position to insert at.
     */
    public static final Function INSERT =
    		createFunction(CAT_STRING, "insert",    new String[] {SUB_STR, STRING_STR, "position"},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {STRING, STRING, INTEGER}, STRING);

    public static final Function LEN =
    		createFunction(CAT_STRING, "len",  new String[] {STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING}, INTEGER);

    public static final Function LEFTTRIM =
    		createFunction(CAT_STRING, "leftTrim",  new String[] {STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING}, STRING);

    public static final Function LEFT =
    		createFunction(CAT_STRING, "left",  new String[] {STRING_STR, COUNT_STR},  //$NON-NLS-1$
    				new Type[] {STRING, INTEGER}, STRING);

    public static final Function LOWER =
    		createFunction(CAT_STRING, "lower",  new String[] {STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING}, STRING);

    /**
     * Shares the start and count argument names with substring below.
     */
    public static final Function REMOVECHARS =
    		createFunction(CAT_STRING, "removeChars",    new String[] {STRING_STR, "start", COUNT_STR},  //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
    				new Type[] {STRING, INTEGER, INTEGER}, STRING);

    public static final Function REPEATSTRING =
    		createFunction(CAT_STRING, "repeatString",  new String[] {STRING_STR, COUNT_STR},  //$NON-NLS-1$
    				new Type[] {STRING, INTEGER}, STRING);

    /**
     * The replace family takes the source string first, then the two substrings.
     */
    public static final Function REPLACE =
    		createFunction(CAT_STRING, "replace",    new String[] {STRING_STR, SUB_STR1, SUB_STR2},  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    				new Type[] {STRING, STRING, STRING}, STRING);

    public static final Function REPLACEALL =
    		createFunction(CAT_STRING, "replaceAll", new String[] {STRING_STR, SUB_STR1, SUB_STR2},  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    				new Type[] {STRING, STRING, STRING}, STRING);

    public static final Function REPLACEALLNOCASE =
    		createFunction(CAT_STRING, "replaceAllNoCase",    new String[] {STRING_STR, SUB_STR1, SUB_STR2},  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    				new Type[] {STRING, STRING, STRING}, STRING);

    public static final Function REPLACENOCASE =
    		createFunction(CAT_STRING, "replaceNoCase",    new String[] {STRING_STR, SUB_STR1, SUB_STR2},  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    				new Type[] {STRING, STRING, STRING}, STRING);

    public static final Function REVERSE =
    		createFunction(CAT_STRING, "reverse",  new String[] {STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING}, STRING);

    public static final Function RIGHT =
    		createFunction(CAT_STRING, "right",  new String[] {STRING_STR, COUNT_STR},  //$NON-NLS-1$
    				new Type[] {STRING, INTEGER}, STRING);

    public static final Function RIGHTTRIM =
    		createFunction(CAT_STRING, "rightTrim", new String[] {STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING}, STRING);

    public static final Function SPANEXCLUDING =
    		createFunction(CAT_STRING, "spanExcluding",  new String[] {STRING_STR, "set"},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {STRING, STRING}, STRING);

    public static final Function SPANINCLUDING =
    		createFunction(CAT_STRING, "spanIncluding", new String[] {STRING_STR, "set"},  //$NON-NLS-1$ //$NON-NLS-2$
    				new Type[] {STRING, STRING}, STRING);

    public static final Function STARTSWITH =
    		createFunction(CAT_STRING, "startsWith", new String[] {SUB_STR, STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING, STRING}, BOOLEAN);

    public static final Function SUBSTRING =
    		createFunction(CAT_STRING, "substring",    new String[] {STRING_STR, "start", COUNT_STR},  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    				new Type[] {STRING, INTEGER, INTEGER}, STRING);

    public static final Function TRIM =
    		createFunction(CAT_STRING, "trim",  new String[] {STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING}, STRING);

    public static final Function UPPER =
    		createFunction(CAT_STRING, "upper",  new String[] {STRING_STR},  //$NON-NLS-1$
    				new Type[] {STRING}, STRING);
		
	/**
	 * Test for if a function name is a built-in one.
	 * @param name    The name of the function
	 * @return      {@code true} if a built-in function, {@code false} otherwise
	 */
	public static boolean isMember(String name)
	{
		// Exact, case-sensitive match on registered names: for example isMember("sizeof") is true
		// but isMember("sizeOf") is false.
		return standardFunctions.containsKey(name);
	}
	
	/**
	 * Lookup a category for a function name.
	 * @param name    The name of the function
	 * @return      The category of the function, or {@code null} if unknown
	 */
	public static String lookupCategory(String name)
	{
		// For example lookupCategory("abs") returns Math, and an unregistered name gets null from
		// the map.
		return categoryMap.get(name);
	}
	
	/**
	 * Return the {@code Map} of builtin functions.
	 * @return      The map of builtin functions
	 */
	public static Map<String,Function> getStandardFunctions()
	{
		// Returns the same map instance the constructor hands to each service, so any change made
		// through it is also seen by isMember.
		return standardFunctions;
	}
	
	/**
	 * Return the {@code Map} of builtin function categories.
	 * @return      The map of categories to the names of their functions
	 */
	public static Map<String,List<String>> getCategoryMap()
	{
		// Returns the category-to-names lists, not the name-to-category map that lookupCategory
		// reads.
		return categoryList;
	}
	
	/**
	 * Constructor.
	 */
	public StandardFunctionsService()
	{
		// Every instance receives the same static map, and all of its entries were created during
		// class initialization before any constructor can run.
		super(new LocationImpl(PREDEFINED_STANDARD), serviceName, standardFunctions);
	}

	private static Function createFunction(String category, String name, String[] argNames,
			Type[] argTypes, Type returnType)
	{
		// Passes null defaults, which skips the defaults-length check in the main overload.
		return createFunction(category, name, argNames, argTypes, null, returnType);
	}
	
	private static Function createFunction(String category, String name, String[] argNames,
			Type[] argTypes, Term[] argDefaults, Type returnType)
	{
		// Runs during static initialization, so a mismatch here stops the class from loading with
		// an ExceptionInInitializerError. For example, two names with one type would throw.
		if (argNames.length != argTypes.length)
		{
			throw new IllegalArgumentException("different number of argument names than types for function " + name); //$NON-NLS-1$
		}
		// A defaults array is optional; when one is given it needs one entry per argument, with
		// null entries allowed.
		if ( (argDefaults != null) && (argTypes.length != argDefaults.length) )
		{
			throw new IllegalArgumentException("different number of argument types than defaults for function " + name); //$NON-NLS-1$
		}
		// The checks above run before any map is written, so a rejected function never leaves a
		// partial entry.
		FunctionImpl f = FunctionImpl.newPrototype(new LocationImpl(PREDEFINED_STANDARD + name),
				name, argNames, argTypes, argDefaults, returnType);
		// A repeated name would replace the earlier prototype here and its category below.
		standardFunctions.put(name, f);
		
		// Add to category map
		categoryMap.put(name, category);
		
		// Add to category list
		List<String> l = categoryList.get(category);
		// First function of a category: create its list now, which also fixes that category's
		// place in the iteration order.
		if (l == null)
		{
			l = new ArrayList<>();
			categoryList.put(category, l);
		}
		// Appends without a duplicate check, so the list mirrors every call in declaration order.
		l.add(name);
		
		// Returns the same prototype that was stored, so each public constant and the map entry
		// for its name refer to one object.
		return f;
	}
}
