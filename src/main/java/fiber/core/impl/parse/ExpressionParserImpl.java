/*
 * Turns Fiber source text into Term and Type objects by running a Sable-generated lexer and
 * parser, then walking the resulting tree depth-first with this visitor. Each public entry point
 * puts a marker in front of the text to pick a production, and parse() stores the build context
 * and base location in fields that the visitor methods read afterwards. Each value case visits its
 * children, pops their results from termStack, and pushes one term; type cases do the same on
 * typeStack. A null entry stands for a subterm that failed and was already reported. Names resolve
 * through the shared ScopeStack, and lambdas and parameter lists push a function scope whose
 * signature caseAParam and caseARetType fill in.
 */
package fiber.core.impl.parse;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.parse.ExpressionParser;
import fiber.core.api.scope.ScopeStack;
import fiber.core.api.scope.ServiceScope;
import fiber.core.api.service.Service;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.MethodType;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.parse.sable.analysis.DepthFirstAdapter;
import fiber.core.impl.parse.sable.lexer.Lexer;
import fiber.core.impl.parse.sable.lexer.LexerException;
import fiber.core.impl.parse.sable.node.AAndTerm;
import fiber.core.impl.parse.sable.node.ABinding;
import fiber.core.impl.parse.sable.node.ABoolTerm;
import fiber.core.impl.parse.sable.node.ACase;
import fiber.core.impl.parse.sable.node.ACollLenType;
import fiber.core.impl.parse.sable.node.ACollLitTerm;
import fiber.core.impl.parse.sable.node.ACollType;
import fiber.core.impl.parse.sable.node.ADivTerm;
import fiber.core.impl.parse.sable.node.ADotrefTerm;
import fiber.core.impl.parse.sable.node.AEqTerm;
import fiber.core.impl.parse.sable.node.AFloatTerm;
import fiber.core.impl.parse.sable.node.AGeTerm;
import fiber.core.impl.parse.sable.node.AGtTerm;
import fiber.core.impl.parse.sable.node.AIdTerm;
import fiber.core.impl.parse.sable.node.AIdType;
import fiber.core.impl.parse.sable.node.AIndexTerm;
import fiber.core.impl.parse.sable.node.AIntTerm;
import fiber.core.impl.parse.sable.node.AInvokeTerm;
import fiber.core.impl.parse.sable.node.ALambdaTerm;
import fiber.core.impl.parse.sable.node.ALeTerm;
import fiber.core.impl.parse.sable.node.ALtTerm;
import fiber.core.impl.parse.sable.node.AMinusTerm;
import fiber.core.impl.parse.sable.node.AModTerm;
import fiber.core.impl.parse.sable.node.ANeTerm;
import fiber.core.impl.parse.sable.node.ANinvokeTerm;
import fiber.core.impl.parse.sable.node.ANotTerm;
import fiber.core.impl.parse.sable.node.AOrTerm;
import fiber.core.impl.parse.sable.node.AParam;
import fiber.core.impl.parse.sable.node.APlusTerm;
import fiber.core.impl.parse.sable.node.ARetType;
import fiber.core.impl.parse.sable.node.AStringTerm;
import fiber.core.impl.parse.sable.node.ASwitchTerm;
import fiber.core.impl.parse.sable.node.ATernaryTerm;
import fiber.core.impl.parse.sable.node.AThisTerm;
import fiber.core.impl.parse.sable.node.ATimesTerm;
import fiber.core.impl.parse.sable.node.AUminusTerm;
import fiber.core.impl.parse.sable.node.AVarType;
import fiber.core.impl.parse.sable.node.PBinding;
import fiber.core.impl.parse.sable.node.PCase;
import fiber.core.impl.parse.sable.node.PParam;
import fiber.core.impl.parse.sable.node.PRetType;
import fiber.core.impl.parse.sable.node.PTerm;
import fiber.core.impl.parse.sable.node.Start;
import fiber.core.impl.parse.sable.node.TBooleanLiteral;
import fiber.core.impl.parse.sable.node.TFloatLiteral;
import fiber.core.impl.parse.sable.node.TId;
import fiber.core.impl.parse.sable.node.TIntegerLiteral;
import fiber.core.impl.parse.sable.node.TStringLiteral;
import fiber.core.impl.parse.sable.node.Token;
import fiber.core.impl.parse.sable.parser.Parser;
import fiber.core.impl.parse.sable.parser.ParserException;
import fiber.core.impl.scope.FunctionScopeImpl;
import fiber.core.impl.scope.ServiceScopeImpl;
import fiber.core.impl.service.StandardFunctionsService;
import fiber.core.impl.term.TermDumper;
import fiber.core.impl.term.function.LambdaImpl;
import fiber.core.impl.term.function.MethodLambdaImpl;
import fiber.core.impl.term.literal.CollectionLiteralImpl;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.FunctionTypeImpl;
import fiber.core.impl.type.MethodTypeImpl;
import fiber.core.impl.type.TypeVariableImpl;
import fiber.core.util.Pair;
import fiber.core.util.StringEscapeUtils;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This class implements a simple Fiber expression parser.
 *
 */
public class ExpressionParserImpl extends DepthFirstAdapter implements ExpressionParser {

	/**
	 * Builds every term except lambdas, collection literals and the types made directly in the
	 * type cases.
	 */
	private final TermFactory factory;
	/**
	 * Resolves value, type and service names; lambda and parameter-list parsing push a function
	 * scope onto it and pop it again.
	 */
	private final ScopeStack scopeStack;
	/**
	 * Operand stack for the visitor. Children push results and parents pop them in the same order
	 * they were visited. Null entries mark subterms whose errors are already reported.
	 */
	private final Stack<Term> termStack;
	/**
	 * Type counterpart of termStack, filled by the type cases and popped by parameter, return-type
	 * and collection-type handling.
	 */
	private final Stack<Type> typeStack;
	/**
	 * Set by every parse() call, so one parse must finish before the next starts on the same
	 * instance.
	 */
	private BuildContext buildContext;
	/**
	 * Location of the whole parsed text. Token locations are computed relative to it in
	 * getLocation.
	 */
	private Location location;

	/**
	 * Create an instance of this parser with the given {@link TermFactory}.
	 * 
	 * @param factory
	 *            the {@link TermFactory} to use
	 * @param scopeStack
	 *            the scope stack
	 */
	public ExpressionParserImpl(TermFactory factory, ScopeStack scopeStack) {
		this.factory = factory;
		this.scopeStack = scopeStack;

		// Both stacks are created once and reused across calls. The entry points pop the single
		// result, so a balanced walk leaves them empty again.
		this.termStack = new Stack<Term>();
		this.typeStack = new Stack<Type>();
	}

	/**
	 * Returns null when lexing or parsing fails. It can also return null when the tree parsed but
	 * a visitor case pushed null for a semantic error.
	 */
	public Term parseValueExpression(String text, Location location, BuildContext buildContext) {
		Start parseTree = parse(VALUE_EXPR, text, location, buildContext);
		if (parseTree != null) {
			parseTree.apply(this);
			// Checks that the walk left exactly one term. The check only runs when assertions are
			// enabled.
			assert termStack.size() == 1;
			return termStack.pop();
		}
		return null;
	}

	public Type parseTypeExpression(String text, Location location, BuildContext buildContext) {
		// Like parseValueExpression, but the walk must leave exactly one type. That type is null
		// if a type name could not be resolved.
		Start parseTree = parse(TYPE_EXPR, text, location, buildContext);
		if (parseTree != null) {
			parseTree.apply(this);
			assert typeStack.size() == 1;
			return typeStack.pop();
		}
		return null;
	}

	@Override
	public LinkedHashMap<String, Pair<Type, Term>> parseParameterDeclarations(String text, Location location,
			BuildContext buildContext) {
		// The result map keeps declaration order and maps each parameter name to its type and
		// default value, which is null when there is none.
		Start parseTree = parse(PARAM_DECL_LIST, text, location, buildContext);
		if (parseTree != null) {
			// Counts errors reported during the walk so the map is only built from a clean parse.
			buildContext.pushErrorCount();
			FunctionTypeImpl functionType = new FunctionTypeImpl();
			// The scope must be on the stack before the walk, because caseAParam adds each
			// parameter to the ambient function signature, which here is functionType.
			scopeStack.pushScope(new FunctionScopeImpl(functionType));
			parseTree.apply(this);
			scopeStack.popScope();
			if (buildContext.popErrorCount() == 0) {
				List<String> nameList = functionType.getParameterNames();
				Set<String> duplicateNames = getDuplicateNames(nameList);
				// Duplicates are checked before the map is built because put() would silently
				// overwrite an earlier entry. For "a: int, a: bool", the set is {a}, the error
				// below is reported and null is returned.
				if (duplicateNames.size() <= 0) {
					LinkedHashMap<String, Pair<Type, Term>> result = new LinkedHashMap<String, Pair<Type, Term>>();
					int n = functionType.getArity();
					for (int i = 0; i < n; i++) {
						String name = functionType.getParameterName(i);
						Pair<Type, Term> pair = new Pair<Type, Term>(functionType.getParameterType(i),
								functionType.getParameterDefaultValue(i));
						result.put(name, pair);
					}
					return result;
				}
				buildContext.error(
						location,
						"duplicate parameter names found in method or function: "
						+ duplicateNames.toString());
			}
		}
		return null;
	}

	/**
	 * Reports each repeated name once, whatever its count. For [a, b, a, a], namesFound ends as
	 * {a, b} and the result is {a}.
	 */
	private Set<String> getDuplicateNames(List<String> nameList) {
		HashSet<String> namesFound = new HashSet<String>();
		HashSet<String> duplicates = new HashSet<String>();
		for (String name : nameList) {
			if (namesFound.contains(name)) {
				duplicates.add(name);
			} else {
				namesFound.add(name);
			}
		}
		return duplicates;
	}

	/******************************************************************************
	 * Productions
	 ******************************************************************************/

	private static final int VALUE_EXPR = 0;
	/**
	 * These constants index both PROD_PREFIX and PROD_DESCRIP, so all three must stay in the same
	 * order.
	 */
	private static final int TYPE_EXPR = 1;
	private static final int PARAM_DECL_LIST = 2;

	/**
	 * Support for prefixing input like "@TYPE" to force a parse of the supplied
	 * input as a type expression.
	 */
	private static final String[] PROD_PREFIX = { "", "@TYPE", "@PARAMS" };

	/**
	 * Human-readable production names used in parse error messages.
	 */
	private static final String[] PROD_DESCRIP = { "expression", "type expression", "parameter declarations" };

	/**
	 * Run the Sable parser on the given text, prefixed for the given production.
	 * 
	 * @param production index of the production to parse
	 * @param text the text to parse
	 * @param location location of the text, used for error reporting
	 * @param buildContext context receiving parse errors
	 * @return the parse tree, or null on parse error
	 */
    protected Start parse(int production, String text, Location location, BuildContext buildContext) {
    	// Saved for the visitor methods and getLocation, which have no parameter for them.
    	this.buildContext = buildContext;
    	this.location = location;
    	// A space always separates the marker from the text, so a value expression starts with a
    	// bare space. Error messages quote this combined input, marker included.
    	String input = PROD_PREFIX[production] + " " + text;
    	String descrip = PROD_DESCRIP[production];
    	try {
			// The lexer reads the combined input through a pushback reader with a two-character
			// buffer.
			Parser parser = new Parser(
									new Lexer(
									  new PushbackReader(
									    new StringReader(input),
									    2
									  )));
	  	    Start parseTree = parser.parse();
	  	    // A null tree with no exception is reported as an unknown error, and the null is
	  	    // passed on to the caller.
	  	    if (parseTree == null) {
		    	buildContext.error(location, "unknown error parsing {0} \"{1}\"",
								   descrip, input);
	  	    }
	  	    return parseTree;
  		} catch(ParserException e) {
  			// The offending token gives the error its line, so the message points inside
  			// multi-line text rather than at its start.
  			Token token = e.getToken();
  			buildContext.error(getLocation(token), "error parsing {0} \"{1}\", token \"{2}\": {3}",
  					descrip, input, token.getText(), groomSableMessage(e.getLocalizedMessage()));
  		} catch (LexerException e) {
  			buildContext.error(location, "lexical error while parsing {0} \"{1}\": {2}",
  					descrip, input, groomSableMessage(e.getLocalizedMessage()));
  		} catch (IOException e) {
  			buildContext.error(location, "I/O error while parsing {0} \"{1}\": {2}",
  					descrip, input, groomSableMessage(e.getLocalizedMessage()));
		}
		// Reached only after one of the catch blocks has reported the error.
		return null;
    }

    /**
     * Rewrites Sable messages for users. For "[1,7] expecting: EOF", "EOF" is replaced first, then
     * everything up to the first ']' is cut, giving " expecting: end of expression". A message
     * with no ']' only gets the EOF replacement.
     */
    protected String groomSableMessage(String message) {
    	message = message.replace("EOF", "end of expression");
    	// Knock off the "[line,offset]"
    	if (message.contains("]")) {
    		message = message.substring(message.indexOf(']') + 1);
    	}
    	return message;
	}

	protected Location getLocation(Token token) {
    	return new LocationImpl(location.getPath(), location.getLine() + token.getLine() - 1, -1);
    }

    /******************************************************************************
     * Overrides of {@link DepthFirstAdapter}.
     ******************************************************************************/

	@Override
	public void caseATernaryTerm(ATernaryTerm node) {
		// Errors are counted across all three children, and all three are always visited so that
		// each of their errors gets reported. If any error occurs, null is pushed instead of the
		// ternary term.
		buildContext.pushErrorCount();
		node.getTest().apply(this);
		Term condTerm = termStack.pop();
		node.getIf().apply(this);
		Term ifTerm = termStack.pop();
		node.getElse().apply(this);
		Term elseTerm = termStack.pop();
		Term resultTerm = null;
		if (buildContext.popErrorCount() == 0) {
			// The result takes the condition's location.
			resultTerm = factory.newTernaryTerm(condTerm.getLocation(), condTerm, ifTerm, elseTerm);
		}
		termStack.push(resultTerm);
	}

	@Override
	public void caseASwitchTerm(ASwitchTerm node) {
		buildContext.pushErrorCount();
		node.getSelector().apply(this);
		Term switchSelectorTerm = termStack.pop();
		List<SwitchCase> cases = new ArrayList<SwitchCase>();
		// The grammar yields only ACase nodes here, so the cast does not fail.
		for (PCase pSwitchCase : node.getCases()) {
			ACase aSwitchCase = (ACase) pSwitchCase;
			aSwitchCase.getSelector().apply(this);
			Term selectorTerm = termStack.pop();
			Literal selectorValue;
			// Case selectors must be literal terms so they can be used as constant values. A
			// non-literal selector is reported and its case is dropped, as is one that failed to
			// parse (null), whose error is already reported.
			if (selectorTerm == null) {
				selectorValue = null;
			} else if (selectorTerm.isLiteral()) {
				selectorValue = (Literal) selectorTerm;
			} else {
				buildContext.error(selectorTerm.getLocation(), "switch case selector \"{0}\" is not constant",
						TermDumper.dump(selectorTerm));
				selectorValue = null;
			}
			// The body is visited even when the selector was rejected. This keeps termStack
			// balanced and still reports errors in the body.
			aSwitchCase.getBody().apply(this);
			Term bodyTerm = termStack.pop();
			// Because a rejected selector's error falls inside this method's error count, any
			// dropped case also makes the whole switch null below.
			if (selectorValue != null && bodyTerm != null) {
				cases.add(factory.newSwitchCase(selectorValue, bodyTerm));
			}
		}
		Term defaultTerm = null;
		// The default branch is optional, and a missing one is passed to the factory as null.
		if (node.getDefault() != null) {
			node.getDefault().apply(this);
			defaultTerm = termStack.pop();
		}
		Term resultTerm = null;
		if (buildContext.popErrorCount() == 0) {
			resultTerm = factory.newSwitchTerm(switchSelectorTerm.getLocation(), switchSelectorTerm, cases,
					defaultTerm);
		}
		termStack.push(resultTerm);
	}

	@Override
	public void caseAOrTerm(AOrTerm node) {
		// Binary operators all follow this pattern: visit left, then right, and build the term
		// only if both are non-null. They keep no error count of their own, since a failed child
		// has already reported and pushed null. The result takes the left operand's location.
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newOrTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseAAndTerm(AAndTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newAndTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseAEqTerm(AEqTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		// Builds an equality term, with null propagated from either side.
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newEqTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseANeTerm(ANeTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newNotEqTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseAGtTerm(AGtTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newGreaterTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseAGeTerm(AGeTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		// Builds a greater-or-equal term, with the same null propagation as the other comparisons.
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newGreaterEqTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseALtTerm(ALtTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newLessTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseALeTerm(ALeTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newLessEqTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseAPlusTerm(APlusTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newPlusTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseAMinusTerm(AMinusTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		// Builds a subtraction term. Operand order is kept as written, left then right.
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newMinusTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseATimesTerm(ATimesTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newMulTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseADivTerm(ADivTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		// Builds a division term from the left and right operands.
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newDivTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseAModTerm(AModTerm node) {
		node.getLeft().apply(this);
		Term leftTerm = termStack.pop();
		node.getRight().apply(this);
		Term rightTerm = termStack.pop();
		Term resultTerm = (leftTerm != null && rightTerm != null) 
				? factory.newModTerm(leftTerm.getLocation(), leftTerm, rightTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseAUminusTerm(AUminusTerm node) {
		// Unary operators visit their single operand and push null when it failed.
		node.getTerm().apply(this);
		Term term = termStack.pop();
		Term resultTerm = (term != null) 
				? factory.newUnaryMinusTerm(term.getLocation(), term)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseANotTerm(ANotTerm node) {
		node.getTerm().apply(this);
		Term term = termStack.pop();
		Term resultTerm = (term != null) 
				? factory.newNotTerm(term.getLocation(), term)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseAIndexTerm(AIndexTerm node) {
		// The collection expression is visited before the key. The result takes the collection's
		// location.
		node.getColl().apply(this);
		Term baseTerm = termStack.pop();
		node.getKey().apply(this);
		Term indexTerm = termStack.pop();
		Term resultTerm = (baseTerm != null && indexTerm != null)
				? factory.newIndexLookup(baseTerm.getLocation(), baseTerm, indexTerm)
						: null;
				termStack.push(resultTerm);
	}

	@Override
	public void caseADotrefTerm(ADotrefTerm node) {
		// If the LHS of the dot anchor is an identifier representing a service name,
		// link directly to a reference in the context of that service if possible
		if (node.getBase() instanceof AIdTerm) {
			Service service = scopeStack.resolveServiceName(((AIdTerm) node.getBase()).getId().getText());
			if (service != null) {
				TId nameToken = node.getName();
				String name = nameToken.getText();
				// A new service scope is made for each such reference, and only the name after the
				// dot is looked up in it.
				ServiceScope serviceScope = new ServiceScopeImpl(service);
				Term ref = serviceScope.resolveValueName(factory, getLocation(nameToken), name);
				if (ref == null) {
					buildContext.error(getLocation(nameToken),
							"could not resolve name \"{0}\" in the context of service \"{1}\"", name, service.getName());
				}
				// A null ref is pushed after reporting the error, so parents treat it as a failed
				// subterm.
				termStack.push(ref);
				return;
			}
		}

		// LHS is anything other than service-name syntax, bind as a LateBoundDotReference for runtime
		Term resultTerm = null;
		// Reached when the base is not an identifier, or is an identifier that names no service.
		// The base is then evaluated normally and the member name is kept as plain text.
		node.getBase().apply(this);
		Term baseTerm = termStack.pop();
		if (baseTerm != null) {
			resultTerm = factory.newLateBoundDotReference(baseTerm.getLocation(), baseTerm, node.getName().getText());
		}
		termStack.push(resultTerm);
	}

	@Override
	public void caseAInvokeTerm(AInvokeTerm node) {
		// Errors in the target or any argument stop the invocation from being built. The null
		// arguments still go into the list, which keeps termStack balanced.
		buildContext.pushErrorCount();
		PTerm target = node.getTarget();
		target.apply(this);
		Term targetTerm = termStack.pop();
		List<Term> argTerms = new ArrayList<Term>();
		for (PTerm arg : node.getArgs()) {
			arg.apply(this);
			argTerms.add(termStack.pop());
		}
		Term resultTerm = null;
		if (buildContext.popErrorCount() == 0) {
			if (targetTerm instanceof FunctionReference) {
				FunctionReference targetFunctionReference = (FunctionReference) targetTerm;
				// The target is compared by identity with the standard missing function. A match
				// becomes an is-missing test instead of an invocation.
				if (targetFunctionReference.getFunction() == StandardFunctionsService.MISSING) {
					resultTerm = buildIsMissingTerm(targetFunctionReference, argTerms);
				}
			}

			// If we haven't built anything yet, just build a regular invocation.
			if (resultTerm == null) {
				resultTerm = factory.newInvocation(targetTerm.getLocation(), targetTerm, argTerms);
			}
		}
		termStack.push(resultTerm);
	}

	/**
	 * Positional form: there must be exactly one argument, and it must be a Reference. Otherwise
	 * an error is reported and null is returned.
	 */
	private IsMissingTerm buildIsMissingTerm(FunctionReference targetFunctionReference, List<Term> argTerms) {
		IsMissingTerm resultTerm = null;
		if (argTerms.size() != 1) {
			buildContext.error(targetFunctionReference.getLocation(),
					"invalid call to missing(): must have single reference argument");
		} else {
			Term argTerm = argTerms.get(0);
			if (argTerm instanceof Reference) {
				resultTerm = factory.newIsMissingTerm(argTerm.getLocation(), (Reference) argTerm);
			} else {
				buildContext.error(argTerm.getLocation(),
						"invalid argument \"{0}\" to missing(): must be a reference", TermDumper.dump(argTerm));
			}
		}
		return resultTerm;
	}

	@Override
	public void caseANinvokeTerm(ANinvokeTerm node) {
		buildContext.pushErrorCount();
		PTerm target = node.getTarget();
		target.apply(this);
		Term targetTerm = termStack.pop();
		// The map keeps arguments in the order they were written.
		Map<String, Term> argMap = new LinkedHashMap<String, Term>();
		for (PBinding pbinding : node.getArgs()) {
			ABinding binding = (ABinding) pbinding;
			Token idToken = binding.getId();
			String id = idToken.getText();
			// A duplicate name is reported but still visited, and the later value replaces the
			// earlier one in the map. Because the error is counted, no invocation is built.
			if (argMap.containsKey(id)) {
				buildContext.error(getLocation(idToken), "duplicate argument name \"{0}\" in invocation", id);
			}
			binding.getTerm().apply(this);
			argMap.put(id, termStack.pop());
		}
		Term resultTerm = null;
		if (buildContext.popErrorCount() == 0) {
			if (targetTerm instanceof FunctionReference) {
				FunctionReference targetFunctionReference = (FunctionReference) targetTerm;
				if (targetFunctionReference.getFunction() == StandardFunctionsService.MISSING) {
					resultTerm = buildIsMissingTerm(targetFunctionReference, argMap);
				}
			}

			// If we haven't built anything yet, just build a regular invocation.
			if (resultTerm == null) {
				resultTerm = factory.newNamedInvocation(targetTerm.getLocation(), targetTerm, argMap);
			}
		}
		termStack.push(resultTerm);
	}

	/**
	 * Named form: the map must hold exactly one entry, and its key must equal the name of the
	 * missing function's first parameter. Only then is the value checked for being a Reference.
	 */
	private IsMissingTerm buildIsMissingTerm(FunctionReference targetFunctionReference, Map<String, Term> argMap) {
		IsMissingTerm resultTerm = null;
		if (argMap.size() != 1) {
			buildContext.error(targetFunctionReference.getLocation(),
					"invalid call to missing(): must have single reference argument");
		} else if (!argMap.keySet().iterator().next().equals(StandardFunctionsService.MISSING.getSignature()
								.getParameterName(0))) {
			buildContext.error(targetFunctionReference.getLocation(),
					"invalid call to missing(): incorrect argument name");
		} else {
			Term argTerm = argMap.values().iterator().next();
			if (argTerm instanceof Reference) {
				resultTerm = factory.newIsMissingTerm(argTerm.getLocation(), (Reference) argTerm);
			} else {
				buildContext.error(argTerm.getLocation(),
						"invalid argument \"{0}\" to missing(): must be a reference", TermDumper.dump(argTerm));
			}
		}
		return resultTerm;
	}

	@Override
	public void caseAIdTerm(AIdTerm node) {
		// Simple name reference
		TId idToken = node.getId();
		String id = idToken.getText();
		// Resolution goes through the whole scope stack, so locals, parameters and names from the
		// ambient type are all found here.
		Term resultTerm = scopeStack.resolveValueName(factory, getLocation(idToken), id);
		if (resultTerm == null) {
			Type type = scopeStack.getAmbientType();
			// The message mentions the ambient type only when there is one and no style validation
			// property is set. Both messages use the location of the whole text, not the token's.
			if (type == null || scopeStack.getAmbientStyleValidationProperty() != null) {
				buildContext.error(
						location,
						"could not resolve name \"{0}\"",
						id);
			} else {
				buildContext.error(
						location,
						"could not resolve name \"{0}\" in the context of type \"{1}\"",
						id, type.getExpression());
			}
		}
		termStack.push(resultTerm);
	}

	@Override
	public void caseAThisTerm(AThisTerm node) {
		Term resultTerm = null;
		Type type = scopeStack.getAmbientType();
		// 'this' needs an ambient type. Outside one, an error is reported and null is pushed.
		if (type != null) {
			resultTerm = factory.newThisReference(getLocation(node.getThis()), type);
		} else {
			buildContext.error(getLocation(node.getThis()),
					"cannot resolve 'this' outside type context");
		}
		termStack.push(resultTerm);
	}

	@Override
	public void caseABoolTerm(ABoolTerm node) {
		TBooleanLiteral boolLiteral = node.getBooleanLiteral();
		// Boolean.parseBoolean gives true only for "true", ignoring case. Any other token text
		// gives false.
		termStack.push(factory.newBooleanConstant(getLocation(boolLiteral), Boolean.parseBoolean(boolLiteral
						.getText())));
	}

	@Override
	public void caseAIntTerm(AIntTerm node) {
		TIntegerLiteral intLiteral = node.getIntegerLiteral();
		String text = intLiteral.getText();
		// If it has a postfix of "l" or "L", create a literal constant of type long
		if (text.endsWith("l") || text.endsWith("L")) {
			long l = 0;
			try {
				l = Long.parseLong(text.substring(0, text.length() - 1));
			} catch (NumberFormatException e) {
				buildContext.error(getLocation(intLiteral), "\"{0}\" is not a representable long constant",
						text);
			}
			termStack.push(factory.newLongConstant(getLocation(intLiteral), l));
		} else {
			int i = 0;
			try {
				// Text too big for an int falls back to long. "3000000000" fails Integer.parseInt,
				// succeeds as a long and is pushed as a long constant. Text that fails both parses
				// is reported and pushed as the int 0.
				i = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				// Either this integer is larger than an int can represent,
				// or this is a syntax error. Further investigate:
				try {
					long l = Long.parseLong(text);
					termStack.push(factory.newLongConstant(getLocation(intLiteral), l));
					return; // from caseAIntTerm(AIntTerm)
				}
				catch(NumberFormatException le) {
					// No, it's a syntax error
					buildContext.error(getLocation(intLiteral), "\"{0}\" is not a representable integer constant",
							text);
				}
			}
			termStack.push(factory.newIntegerConstant(getLocation(intLiteral), i));
		}
	}

	@Override
	public void caseAFloatTerm(AFloatTerm node) {
		TFloatLiteral floatLiteral = node.getFloatLiteral();
		String text = floatLiteral.getText();
		// If it has a postfix of "f" or "F", create a literal constant of type float
		if (text.endsWith("f") || text.endsWith("F")) {
			float f = 0;
			try {
				// The text is parsed with its suffix, which Float.parseFloat accepts, so "1.5f"
				// gives 1.5f. On failure 0 is pushed after the error.
				f = Float.parseFloat(text);
			} catch (NumberFormatException e) {
				buildContext.error(getLocation(floatLiteral), "\"{0}\" is not a representable float constant",
						text);
			}
			termStack.push(factory.newFloatConstant(getLocation(floatLiteral), f));
		} else {
			double d = 0;
			try {
				// Text without the f suffix becomes a double. On failure 0 is pushed after the
				// error.
				d = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				buildContext.error(getLocation(floatLiteral), "\"{0}\" is not a representable double constant",
						text);
			}
			termStack.push(factory.newDoubleConstant(getLocation(floatLiteral), d));
		}
	}

	@Override
	public void caseAStringTerm(AStringTerm node) {
		TStringLiteral stringLiteral = node.getStringLiteral();
		String text = stringLiteral.getText();
		// Discard the double quotes
		String value = StringEscapeUtils.unescapeJava(text.substring(1, text.length() - 1));
		Term term;
		// The length is checked after unescaping. "a" and "\n" both give one char and become
		// character constants. An empty literal or a longer one becomes a string constant.
		if (value.length() == 1) {
			term = factory.newCharacterConstant(getLocation(stringLiteral), value.charAt(0));
		} else {
			term = factory.newStringConstant(getLocation(stringLiteral), value);
		}
		termStack.push(term);
	}

	@Override
	public void caseALambdaTerm(ALambdaTerm node) {
		Type ambientType = scopeStack.getAmbientType();
		// Inside a structured type a lambda becomes a method bound to that type. Anywhere else it
		// becomes a plain function.
		boolean isMethod = ambientType != null && ambientType.isStructuredType();
		FunctionType lambdaType = isMethod
				? new MethodTypeImpl((StructuredType) ambientType)
						: new FunctionTypeImpl();
				// Errors anywhere in the parameters, return type or body cause null to be pushed
				// instead of a lambda.
				buildContext.pushErrorCount();
				FunctionScopeImpl functionScope = new FunctionScopeImpl(lambdaType);
				// Pushed before the parameters are visited, so caseAParam and caseARetType write
				// into lambdaType through the ambient function signature.
				scopeStack.pushScope(functionScope);
				for (PParam e : node.getParams()) {
					e.apply(this);
				}
				PRetType retType = node.getRettype();
				if (retType != null) {
					retType.apply(this);
				}
				// The signature is finished after all parameters and the return type are set, and
				// before the body is parsed.
				functionScope.getFunctionSignature().finish();
				// Visibility is switched on only after the parameter types, default values and
				// return type have been processed.
				functionScope.setParameterVisibility(true); // So the body can resolve parameters
				node.getBody().apply(this);
				Term bodyTerm = termStack.pop();
				// The scope is popped before the error check, so it is removed whether or not the
				// lambda is built.
				scopeStack.popScope();
				if (buildContext.popErrorCount() == 0) {
					Term lambda = isMethod
							? new MethodLambdaImpl(bodyTerm.getLocation(), (MethodType) lambdaType, bodyTerm)
							: new LambdaImpl(bodyTerm.getLocation(), lambdaType, bodyTerm);
							termStack.push(lambda);
				} else {
					termStack.push(null);
				}
	}

	@Override
	public void caseACollLitTerm(ACollLitTerm node) {
		List<Term> elements = new ArrayList<Term>();
		// Elements are iterated from a copy of the node's list. Failed elements go into the result
		// as null entries.
		List<PTerm> copy = new ArrayList<PTerm>(node.getElements());
		for (PTerm e : copy) {
			e.apply(this);
			elements.add(termStack.pop());
		}
		// The literal takes the location of the whole text rather than the location of its first
		// element.
		termStack.push(new CollectionLiteralImpl(location, elements, null));
	}

	@Override
	public void caseAParam(AParam node) {
		// Must run inside a function scope, because the parameter is added to the ambient function
		// signature.
		String name = node.getId().getText();
		node.getType().apply(this);
		Type type = typeStack.pop();
		PTerm defval = node.getDefval();
		Term defaultValue;
		// A default value is optional and is visited only when present. It is passed on as null
		// when absent.
		if (defval != null) {
			defval.apply(this);
			defaultValue = termStack.pop();
		} else {
			defaultValue = null;
		}
		// A parameter whose type failed to resolve is skipped, since caseAIdType has already
		// reported it.
		if (type != null) {
			scopeStack.getAmbientFunctionSignature().addParameter(
					buildContext, getLocation(node.getId()), name, type, defaultValue);
		}
	}

	@Override
	public void caseARetType(ARetType node) {
		// An unresolved return type leaves the signature's return type unchanged. The error was
		// already reported.
		node.getType().apply(this);
		Type type = typeStack.pop();
		if (type != null) {
			scopeStack.getAmbientFunctionSignature().setReturnType(type);
		}
	}

	@Override
	public void caseAIdType(AIdType node) {
		// An unknown type name is reported, and null is pushed so that enclosing types and
		// parameters can skip it.
		Type type = scopeStack.resolveTypeName(node.getId().getText());
		if (type == null) {
			buildContext.error(getLocation(node.getId()),
					"type \"{0}\" is undefined", node.getId().getText());
		}
		typeStack.push(type);
	}

	@Override
	public void caseAVarType(AVarType node) {
		// A type variable is made straight from its name without any scope lookup.
		typeStack.push(new TypeVariableImpl(node.getId().getText()));
	}

	@Override
	public void caseACollType(ACollType node) {
		node.getItem().apply(this);
		Type elementType = typeStack.pop();
		// The collection type is built only when its element type resolved. Otherwise null is
		// passed upward.
		typeStack.push((elementType != null) ? new CollectionTypeImpl(elementType) : null);
	}

	@Override
	public void caseACollLenType(ACollLenType node) {
		// The length token is parsed before the element type is visited. The result is a
		// collection type of that fixed length.
		int len = Integer.parseInt(node.getLen().getText());
		node.getItem().apply(this);
		Type elementType = typeStack.pop();
		typeStack.push((elementType != null) ? new CollectionTypeImpl(elementType, len) : null);
	}
}
