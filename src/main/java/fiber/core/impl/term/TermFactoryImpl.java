/*
 * Builds the concrete term objects behind the TermFactory interface. Most methods pass their
 * arguments straight to the matching implementation constructor and return the new object. Literal
 * constants are the exception: they come from the matching type in the injected BaseTypes through
 * newConstant, so creating a constant depends on that registry. newInvocation defaults to the
 * positional form, and named arguments need newNamedInvocation. The factory keeps no other state.
 */
package fiber.core.impl.term;

import fiber.core.api.Location;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.arithmetic.DivTerm;
import fiber.core.api.term.arithmetic.MinusTerm;
import fiber.core.api.term.arithmetic.ModTerm;
import fiber.core.api.term.arithmetic.MulTerm;
import fiber.core.api.term.arithmetic.PlusTerm;
import fiber.core.api.term.arithmetic.UnaryMinusTerm;
import fiber.core.api.term.equality.EqTerm;
import fiber.core.api.term.equality.NotEqTerm;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.function.Lambda;
import fiber.core.api.term.function.MethodLambda;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.term.logic.OrTerm;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.logic.SwitchTerm;
import fiber.core.api.term.logic.TernaryTerm;
import fiber.core.api.term.order.GreaterEqTerm;
import fiber.core.api.term.order.GreaterTerm;
import fiber.core.api.term.order.LessEqTerm;
import fiber.core.api.term.order.LessTerm;
import fiber.core.api.term.ref.CollectionBasedPropertyReference;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.term.ref.SourceTypeReference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.MethodType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.api.view.Source;
import fiber.core.impl.term.arithmetic.DivTermImpl;
import fiber.core.impl.term.arithmetic.MinusTermImpl;
import fiber.core.impl.term.arithmetic.ModTermImpl;
import fiber.core.impl.term.arithmetic.MulTermImpl;
import fiber.core.impl.term.arithmetic.PlusTermImpl;
import fiber.core.impl.term.arithmetic.UnaryMinusTermImpl;
import fiber.core.impl.term.equality.EqTermImpl;
import fiber.core.impl.term.equality.NotEqTermImpl;
import fiber.core.impl.term.function.InvocationImpl;
import fiber.core.impl.term.function.LambdaImpl;
import fiber.core.impl.term.function.MethodLambdaImpl;
import fiber.core.impl.term.literal.CollectionLiteralImpl;
import fiber.core.impl.term.logic.AndTermImpl;
import fiber.core.impl.term.logic.NotTermImpl;
import fiber.core.impl.term.logic.OrTermImpl;
import fiber.core.impl.term.logic.SwitchCaseImpl;
import fiber.core.impl.term.logic.SwitchTermImpl;
import fiber.core.impl.term.logic.TernaryTermImpl;
import fiber.core.impl.term.order.GreaterEqTermImpl;
import fiber.core.impl.term.order.GreaterTermImpl;
import fiber.core.impl.term.order.LessEqTermImpl;
import fiber.core.impl.term.order.LessTermImpl;
import fiber.core.impl.term.ref.CollectionBasedPropertyReferenceImpl;
import fiber.core.impl.term.ref.FunctionReferenceImpl;
import fiber.core.impl.term.ref.LateBoundDotReferenceImpl;
import fiber.core.impl.term.ref.MethodReferenceImpl;
import fiber.core.impl.term.ref.ParamReferenceImpl;
import fiber.core.impl.term.ref.PropertyReferenceImpl;
import fiber.core.impl.term.ref.SourceReferenceImpl;
import fiber.core.impl.term.ref.SourceTypeReferenceImpl;
import fiber.core.impl.term.ref.ThisReferenceImpl;

import java.util.Collection;
import java.util.Map;

/**
 * Basic factory for building internal terms.
 */
public class TermFactoryImpl implements TermFactory {

	/**
	 * Registry of base types, used only by the literal-constant methods; each constant is created
	 * by the matching type here, not by a direct constructor call.
	 */
	private final BaseTypes baseTypes;
	
	/**
	 * Stored as given; a null registry is not rejected here and would only fail with a
	 * NullPointerException when a constant method is called.
	 */
	public TermFactoryImpl(BaseTypes baseTypes) {
		this.baseTypes = baseTypes;
	}
	
	/**
	 * Delegates to newPositionalInvocation, so the argument collection is treated as ordered
	 * positional arguments.
	 */
	@Override
	public Invocation newInvocation(Location location, Term target, Collection<Term> args) {
		// positional by default
		return newPositionalInvocation(location, target, args);
	}

	@Override
	public Invocation newPositionalInvocation(Location location, Term target, Collection<Term> args) {
		return new InvocationImpl(location, target, args);
	}
	
	/**
	 * The argument map is handed to InvocationImpl as given; any later walk over its entries
	 * follows the map's own iteration order.
	 */
	@Override
	public Invocation newNamedInvocation(Location location, Term target, Map<String,Term> argMap) {
		return new InvocationImpl(location, target, argMap);
	}
	
	/**
	 * Declared to return plain Term. The base and the name go to LateBoundDotReferenceImpl, and
	 * TermDumper prints such a term through its resolved target.
	 */
	@Override
	public Term newLateBoundDotReference(Location location, Term base, String name) {
		return new LateBoundDotReferenceImpl(location, base, name);
	}

	/**
	 * Pairs the owning service with the function definition; TermDumper prints only the function
	 * name.
	 */
	@Override
	public FunctionReference newFunctionReference(Location location, Service service, Function definition) {
		return new FunctionReferenceImpl(location, service, definition);
	}

	@Override
	public MethodReference newMethodReference(Location location, Term base, Method method) {
		return new MethodReferenceImpl(location, base, method);
	}

	@Override
	public PropertyReference newPropertyReference(Location location, Term base, Property property) {
		return new PropertyReferenceImpl(location, base, property);
	}
	
	@Override
	public CollectionBasedPropertyReference newCollectionBasedPropertyReference(Location location, Term base, Property property) {
		return new CollectionBasedPropertyReferenceImpl(location, base, property);
	}

	/**
	 * The reference carries the FunctionType it belongs to along with the name; TermDumper prints
	 * only the name.
	 */
	@Override
	public ParamReference newParamReference(Location location, FunctionType functionType, String paramName) {
		return new ParamReferenceImpl(location, functionType, paramName);
	}

	/**
	 * The type is stored on the this reference; TermDumper prints it as "this", or omits it as the
	 * base of property and source references.
	 */
	@Override
	public ThisReference newThisReference(Location location, Type type) {
		return new ThisReferenceImpl(location, type);
	}

	@Override
	public SourceReference newSourceReference(Location location, Term base, Source source) {
		// The base term is kept, so a ThisReference base prints as the bare source name and any
		// other base as "base.name".
		return new SourceReferenceImpl(location, base, source);
	}
		
	@Override
	public SourceTypeReference newSourceTypeReference(Location location, Source source) {
		return new SourceTypeReferenceImpl(location, source);
	}

	/**
	 * Each constant method asks BaseTypes for the matching type and lets that type build the
	 * literal, e.g. newIntegerConstant(loc, 5) goes through getIntegerType().newConstant(loc, 5).
	 */
	@Override
	public StringLiteral newStringConstant(Location location, String text) {
		return baseTypes.getStringType().newConstant(location, text);
	}

	@Override
	public CharacterLiteral newCharacterConstant(Location location, Character c) {
		// The Character is passed on boxed, and a null value reaches newConstant unchecked.
		return baseTypes.getCharType().newConstant(location, c);
	}

	@Override
	public BooleanLiteral newBooleanConstant(Location location, boolean b) {
		return baseTypes.getBooleanType().newConstant(location, b);
	}

	@Override
	public IntegerLiteral newIntegerConstant(Location location, int i) {
		return baseTypes.getIntegerType().newConstant(location, i);
	}

	@Override
	public LongLiteral newLongConstant(Location location, long l) {
		return baseTypes.getLongType().newConstant(location, l);
	}

	@Override
	public FloatLiteral newFloatConstant(Location location, float f) {
		return baseTypes.getFloatType().newConstant(location, f);
	}

	@Override
	public DoubleLiteral newDoubleConstant(Location location, double d) {
		return baseTypes.getDoubleType().newConstant(location, d);
	}
	
	/**
	 * Base and index are kept as separate terms and printed as "base[index]".
	 */
	@Override
	public IndexLookup newIndexLookup(Location location, Term base, Term index) {
		return new IndexLookupImpl(location, base, index);
	}

	@Override
	public NotTerm newNotTerm(Location location, Term operandTerm) {
		return new NotTermImpl(location, operandTerm);
	}
	
	@Override
	public UnaryMinusTerm newUnaryMinusTerm(Location location, Term term) {
		return new UnaryMinusTermImpl(location, term);
	}
	
	/**
	 * Arguments go in condition, if-true, if-false order, and TermDumper prints them in that order
	 * around "?" and ":".
	 */
	@Override
	public TernaryTerm newTernaryTerm(Location location, Term cond, Term ifTrue, Term ifFalse) {
		return new TernaryTermImpl(location, cond, ifTrue, ifFalse);
	}

	/**
	 * Comparison and arithmetic terms keep left and right apart; since TermDumper prints left
	 * before right, newGreaterEqTerm(loc, a, b) dumps as "a >= b".
	 */
	@Override
	public GreaterEqTerm newGreaterEqTerm(Location location, Term left, Term right) {
		return new GreaterEqTermImpl(location, left, right);
	}

	@Override
	public GreaterTerm newGreaterTerm(Location location, Term left, Term right) {
		return new GreaterTermImpl(location, left, right);
	}

	@Override
	public LessEqTerm newLessEqTerm(Location location, Term left, Term right) {
		return new LessEqTermImpl(location, left, right);
	}

	@Override
	public LessTerm newLessTerm(Location location, Term left, Term right) {
		return new LessTermImpl(location, left, right);
	}

	@Override
	public DivTerm newDivTerm(Location location, Term left, Term right) {
		return new DivTermImpl(location, left, right);
	}

	@Override
	public MinusTerm newMinusTerm(Location location, Term left, Term right) {
		return new MinusTermImpl(location, left, right);
	}

	@Override
	public ModTerm newModTerm(Location location, Term left, Term right) {
		return new ModTermImpl(location, left, right);
	}

	@Override
	public MulTerm newMulTerm(Location location, Term left, Term right) {
		return new MulTermImpl(location, left, right);
	}

	@Override
	public PlusTerm newPlusTerm(Location location, Term left, Term right) {
		return new PlusTermImpl(location, left, right);
	}

	@Override
	public EqTerm newEqTerm(Location location, Term left, Term right) {
		return new EqTermImpl(location, left, right);
	}

	@Override
	public NotEqTerm newNotEqTerm(Location location, Term left, Term right) {
		return new NotEqTermImpl(location, left, right);
	}

	@Override
	public AndTerm newAndTerm(Location location, Term left, Term right) {
		return new AndTermImpl(location, left, right);
	}
	
	@Override
	public OrTerm newOrTerm(Location location, Term left, Term right) {
		// OrTermImpl takes the location last, unlike its siblings, so the factory reorders the
		// arguments while keeping its own signature the same as the others.
		return new OrTermImpl(left, right, location);
	}

	/**
	 * A full switch with cases and a default; the default may be null, and TermDumper then prints
	 * no default entry.
	 */
	@Override
	public SwitchTerm newSwitchTerm(Location location, Term selectorTerm, Collection<SwitchCase> cases, Term defaultTerm) {
		return new SwitchTermImpl(location, selectorTerm, cases, defaultTerm);
	}
	
	/**
	 * Only the selector is supplied here; no cases or default are passed to the constructor.
	 */
	@Override
	public SwitchTerm newSwitchTerm(Location location, Term selectorTerm) {
		return new SwitchTermImpl(location, selectorTerm);
	}

	/**
	 * Switch cases take no location, and the selector value must be a Literal, not an arbitrary
	 * term.
	 */
	@Override
	public SwitchCase newSwitchCase(Literal selectorValue, Term bodyTerm) {
		return new SwitchCaseImpl(selectorValue, bodyTerm);
	}
	
	@Override
	public Coercion newCoercion(Location location, Type type, Term term) {
		// The target type and the term are passed unchanged, and the term is printed as
		// "(Type)term".
		return new CoercionImpl(location, type, term);
	}

	@Override
	public CollectionLiteral newCollectionLiteral(Location location, Collection<Term> elements, CollectionType type) {
		// The collection type is given by the caller, not derived from the elements.
		return new CollectionLiteralImpl(location, elements, type);
	}

	@Override
	public Lambda newLambda(Location location, FunctionType type, Term body) {
		// Plain lambdas take a FunctionType; newMethodLambda below takes a MethodType, although
		// both print the same way.
		return new LambdaImpl(location, type, body);
	}
	
	@Override
	public MethodLambda newMethodLambda(Location location, MethodType type, Term body) {
		return new MethodLambdaImpl(location, type, body);
	}
	
	@Override
	public IsMissingTerm newIsMissingTerm(Location location, Reference reference) {
		// Accepts only a Reference, not an arbitrary term; it is printed as "missing(ref)".
		return new IsMissingTermImpl(location, reference);
	}
}
