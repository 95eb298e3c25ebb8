package fiber.core.api.term;

import fiber.core.api.Location;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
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
import fiber.core.api.view.Source;

import java.util.Collection;
import java.util.Map;

public interface TermFactory {
	/**
	 * <p>
	 * Creates a new {@code Invocation} with the given function term as the object term
	 *  and the given arguments as argument list.
	 * </p>
	 *
	 * @param location 	the location of the new term (within the source)
	 * @param function 	the term to represent the function
	 * @param arguments
	 * 	an ordered collection of argument terms.
	 * 	the order represents the order of its positional arguments
	 *
	 * @return the new {@code Invocation} instance
	 */
	Invocation newInvocation(Location location, Term function, Collection<Term> arguments);

	/**
	 * <p>
	 * Creates a new {@code Invocation} with the given function term as the object term
	 *  and the given arguments as positional argument list.
	 * </p>
	 *
	 * @param location 	the location of the new term (within the source)
	 * @param function 	the term to represent the function
	 * @param arguments
	 * 	an ordered collection of argument terms.
	 * 	the order represents the order of its positional arguments
	 *
	 * @return the new {@code Invocation} instance
	 */
	Invocation newPositionalInvocation(Location location, Term function, Collection<Term> arguments);

	/**
	 * <p>
	 * Creates a new {@code Invocation} with the given function term as the object term
	 *  and the given arguments as (partial) named argument list.
	 * </p>
	 *
	 * @param location 	the location of the new term (within the source)
	 * @param function 	the term to represent the function
	 * @param arguments
	 * 	a map consisting of the names of the parameters with their values (terms) as its associated value
	 * @return the new {@code Invocation} instance
	 */
	Invocation newNamedInvocation(Location location, Term function, Map<String, Term> arguments);

	/**
	 * <p>
	 * Creates a reference to the identifier, which may or may not be bound.
	 * </p>
	 *
	 * @param location 	the location of the new term (within the source)
	 * @param object the specifying term
	 * @param name 		the shift name relative to the specifiying term
	 * @return the new reference term
	 */
	Term newLateBoundDotReference(Location location, Term object, String name);


	/**
	 * <p>
	 * Creates a reference which refers to exactly the function which is provided,
	 * within the given service.
	 * </p>
	 *
	 * @param location 	the location of the new term (within the source)
	 * @param service 	the service where the function can be searched
	 * @param function 	the function that should be referenced
	 * @return the new {@code FunctionReference} instance
	 */
	FunctionReference newFunctionReference(Location location, Service service, Function function);

	/**
	 * <p>
	 * Creates a reference to the given method on the given target.
	 * </p>
	 *
	 * @param location 	the location of the new term (within the source)
	 * @param target
	 * 			the term to represent the invocation target
	 * @param method 	the method to reference
	 * @return the new {@code MethodReference} instance
	 */
	MethodReference newMethodReference(Location location, Term target, Method method);

	/**
	 * <p>
	 * Creates a reference to the given property on the given target.
	 * </p>
	 *
	 *
	 * @param location 	the location of the new term (within the source)
	 * @param target
	 * 			the term to represent the target
	 * @param property 	the property to reference
	 * @return the new {@code PropertyReference} instance
	 */
	PropertyReference newPropertyReference(Location location, Term target, Property property);

	/**
	 * <p>
	 * Creates a reference to the given property of each item in the collection represented by the given term.
	 * </p>
	 *
	 *
	 * @param location the location of the new term (within the source)
	 * @param target the term representing the target
	 * @param property the property to reference
	 * @return the newly created {@code CollectionBasedPropertyReference} instance
	 */
	CollectionBasedPropertyReference newCollectionBasedPropertyReference(Location location, Term target, Property property);
	
	/**
	 * <p>
	 * Creates a reference term for the enclosing function with the given
	 * parameter name.
	 * </p>
	 *
	 * @param location 	the location of the new term (within the souce)
	 * @param functionType 	the function in which the parameter is accessed.
	 * @param parameterName	the name of the referenced parameter
	 * @return	an instance of {@link fiber.core.api.term.ref.ParamReference}
	 */
	ParamReference newParamReference(Location location, FunctionType functionType, String parameterName);

	/**
	 * Creates a reference term for the enclosing entity.
	 *
	 * @param location  the location of the new term
	 * @param type  the entity type on which the reference operates
	 * @return  an instance of {@link fiber.core.api.term.ref.ThisReference}
	 */
	public ThisReference newThisReference(Location location, Type type);

	/**
	 * Creates a reference term for a source.
	 * The returned source reference has the additional information that its container is the specified term.
	 *
	 * @param location  the location of the new term
	 * @param target    the term to use as target of the new reference
	 * @param source    the source to reference
	 * @return  an instance of {@link fiber.core.api.term.ref.SourceReference}
	 */
	SourceReference newSourceReference(Location location, Term target, Source source);

	/**
	 * Creates a reference to the type of a source.
	 *
	 * @param location  the location of the new term
	 * @param source    the source to reference
	 * @return  an instance of {@link fiber.core.api.term.ref.SourceTypeReference}
	 */
	SourceTypeReference newSourceTypeReference(Location location, Source source);


	/**
	 * Creates a new string constant with the given value.
	 *
	 * @param location  the location of the new term
	 * @param value		the string value of the constant
	 * @return  		an instance of {@link StringLiteral}
	 */
	StringLiteral newStringConstant(Location location, String value);

    /**
     * Creates a new character constant with the given value.
     *
     * @param location  the location of the new term
     * @param value     the character value of the constant
     * @return          an instance of {@link CharacterLiteral}
     */
    CharacterLiteral newCharacterConstant(Location location, Character value);

	/**
	 * Creates a new boolean constant with the given value.
	 *
	 * @param location  the location of the new term
	 * @param value		the boolean value of the constant
	 * @return  		an instance of {@link BooleanLiteral}
	 */
	BooleanLiteral newBooleanConstant(Location location, boolean value);

	/**
	 * Creates a new integer constant with the given value.
	 *
	 * @param location  the location of the new term
	 * @param value		the integer value of the constant
	 * @return  		an instance of {@link IntegerLiteral}
	 */
	IntegerLiteral newIntegerConstant(Location location, int value);

	/**
	 * Creates a new long constant with the given value.
	 *
	 * @param location  the location of the new term
	 * @param value		the long value of the constant
	 * @return  		an instance of {@link LongLiteral}
	 */
	LongLiteral newLongConstant(Location location, long value);

	/**
	 * Creates a new floating point constant with the given value.
	 *
	 * @param location  the location of the new term
	 * @param value		the float value of the constant
	 * @return  		an instance of {@link FloatLiteral}
	 */
	FloatLiteral newFloatConstant(Location location, float value);

	/**
	 * Creates a new double constant with the given value.
	 *
	 * @param location  the location of the new term
	 * @param value		the double value of the constant
	 * @return  		an instance of {@link DoubleLiteral}
	 */
	DoubleLiteral newDoubleConstant(Location location, double value);

	/**
	 * Creates a new {@link IndexLookup} instance.
	 *
	 * @param location  the location of the new term
	 * @param target    the reference to an indexable instance
	 * @param index     the term determining the index
	 * @return          a term for looking up an indexable target
	 */
	IndexLookup newIndexLookup(Location location, Term target, Term index);

	/**
	 * Creates a new {@link fiber.core.api.term.logic.NotTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param operand   the operand of the "not" term
	 * @return          a term for logical negation
	 */
	NotTerm newNotTerm(Location location, Term operand);

	/**
	 * Creates a new {@link fiber.core.api.term.arithmetic.UnaryMinusTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param operand   the operand of the the unary minus term
	 * @return          a term for unary minus
	 */
	UnaryMinusTerm newUnaryMinusTerm(Location location, Term operand);

	/**
	 * Creates a new {@link TernaryTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param condition the condition determining which operand is
	 *                          returned
	 * @param thenTerm          the term returned in case the condition is true
	 * @param elseTerm          the term returned in case the condition is false
	 * @return a term for using the ternary operator
	 */
	TernaryTerm newTernaryTerm(Location location, Term condition, Term thenTerm, Term elseTerm);

	/**
	 * Creates a new {@link fiber.core.api.term.order.GreaterEqTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for evaluating the greater than or equals
	 *                  relation
	 */
	GreaterEqTerm newGreaterEqTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link fiber.core.api.term.order.GreaterTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for evaluating the greater than relation
	 */
	GreaterTerm newGreaterTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link fiber.core.api.term.order.LessEqTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for evaluating the less than or equals
	 *                  relation
	 */
	LessEqTerm newLessEqTerm(Location location, Term left, Term right);

	/**
	 * Creates a new{@link fiber.core.api.term.order.LessTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for evaluating the less than relation
	 */
	LessTerm newLessTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link fiber.core.api.term.arithmetic.MulTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for arithmetic multiplication
	 */
	MulTerm newMulTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link fiber.core.api.term.arithmetic.DivTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for arithmetic division
	 */
	DivTerm newDivTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link fiber.core.api.term.arithmetic.ModTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for the modulo operation
	 */
	ModTerm newModTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link fiber.core.api.term.arithmetic.PlusTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for arithmetic addition
	 */
	PlusTerm newPlusTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link fiber.core.api.term.arithmetic.MinusTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for arithmetic subtraction
	 */
	MinusTerm newMinusTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link fiber.core.api.term.equality.EqTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for evaluating equality of the operands
	 */
	EqTerm newEqTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link fiber.core.api.term.equality.NotEqTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for evaluating non-equality of the operands
	 */
	NotEqTerm newNotEqTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link fiber.core.api.term.logic.AndTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for evaluation with the logical "and" operator
	 */
	AndTerm newAndTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link fiber.core.api.term.logic.OrTerm} instance.
	 *
	 * @param location  the location of the new term
	 * @param left      the left operand term
	 * @param right     the right operand term
	 * @return          a term for evaluation with the logical "or" operator
	 */
	OrTerm newOrTerm(Location location, Term left, Term right);

	/**
	 * Creates a new {@link SwitchTerm} instance.
	 *
	 * @param location   the location of the new term
	 * @param selector      a term used for selecting a SwitchCase
	 * @param cases     the cases to select among
	 * @param defaultTerm   the term to use if no case matches
	 * @return          a term for evaluating and switching over to one of the
	 *                      cases
	 */
	SwitchTerm newSwitchTerm(Location location, Term selector, Collection<SwitchCase> cases, Term defaultTerm);

	/**
	 * Creates a new {@link SwitchTerm} instance.
	 * The term is created without case terms or a default term.
	 *
	 * @param location
	 * 		the location of the new term
	 * @param selector
	 * 		a term used for selecting a SwitchCase
	 * @return
	 * 		a term for evaluating and switching over to one of the
	 * 		cases
	 */
	SwitchTerm newSwitchTerm(Location location, Term selector);

	/**
	 * Creates a new {@link SwitchCase} instance.
	 *
	 * @param controllingConstant  the literal constant to compare against
	 *                             the value of the selector
	 * @param caseBody             the term to return if the selector is equal
	 *                             to the constant value
	 * @return  a new {@link SwitchCase} instance
	 */
	SwitchCase newSwitchCase(Literal controllingConstant, Term caseBody);

	/**
	 * Creates a new {@link Coercion} term.
	 *
	 * @param location  the location of the new term
	 * @param desiredType  the type to which to coerce the body term
	 * @param body      the term to coerce
	 * @return          the {@link Coercion} term
	 */
	Coercion newCoercion(Location location, Type desiredType, Term body);

	/**
	 * Creates a new {@link CollectionLiteral} term.
	 *
	 * @param location	the location of the new term
	 * @param values	the values of the collection
	 * @param collectionType
	 * 			the type of the collection expressed by the term
	 *
	 * @return  the CollectionLiteral
	 */
	CollectionLiteral newCollectionLiteral(Location location, Collection<Term> values, CollectionType collectionType);

	/**
	 * Creates a new {@link Lambda} term.
	 *
	 * @param location the location of the new term
	 * @param functionType the function type of the new lambda
	 * @param body the body of the lambda
	 * @return the new lambda
	 */
	Lambda newLambda(Location location, FunctionType functionType, Term body);

	/**
	 * Creates a new {@link MethodLambda} term.
	 *
	 * @param location the location of the new term
	 * @param methodType the method type of the new method lambda
	 * @param body the body of the lambda
	 * @return the new lambda
	 */
	MethodLambda newMethodLambda(Location location, MethodType methodType, Term body);

	/**
	 * Creates a new {@link IsMissingTerm}.
	 *
	 * @param location        the location of the new term
	 * @param referencedTerm  the term to check for missingness at runtime
	 * @return a term for checking missingness
	 */
	IsMissingTerm newIsMissingTerm(Location location, Reference referencedTerm);
}
