/*
 * Declares a visitor over expression terms, with one method for each term type imported here, each
 * taking that term and returning an Object. An implementation picks its handling by the method
 * called, not by instanceof tests on the term. Adding a term type means adding a method here,
 * which every implementation of this interface must then supply.
 */
package fiber.core.api.term;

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
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.term.logic.OrTerm;
import fiber.core.api.term.logic.SwitchTerm;
import fiber.core.api.term.logic.TernaryTerm;
import fiber.core.api.term.order.GreaterEqTerm;
import fiber.core.api.term.order.GreaterTerm;
import fiber.core.api.term.order.LessEqTerm;
import fiber.core.api.term.order.LessTerm;
import fiber.core.api.term.ref.CollectionBasedPropertyReference;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.ParamReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.term.ref.SourceTypeReference;
import fiber.core.api.term.ref.ThisReference;

/**
 * Results are typed only as Object, so a caller must know what its implementation returns and cast
 * to match.
 */
public interface TermVisitor {
	Object visitDivTerm(DivTerm dt);
	Object visitMinusTerm(MinusTerm mt);
	Object visitModTerm(ModTerm mt);
	Object visitMulTerm(MulTerm mt);
	Object visitPlusTerm(PlusTerm pt);
	/**
	 * Unary minus has a method of its own, apart from the binary MinusTerm, so an implementation
	 * must handle both.
	 */
	Object visitUnaryMinusTerm(UnaryMinusTerm unaryMinus);
	Object visitEqTerm(EqTerm et);
	Object visitNotEqTerm(NotEqTerm net);
	/**
	 * Positional, named and plain calls all arrive here, since TermFactory builds each of them as
	 * an Invocation.
	 */
	Object visitInvocation(Invocation i);
	Object visitLambda(Lambda l);
	Object visitMethodLambda(MethodLambda ml);
	Object visitBooleanLiteral(BooleanLiteral bc);
	Object visitCollectionLiteral(CollectionLiteral cc);
	Object visitDoubleLiteral(DoubleLiteral dc);
	Object visitFloatLiteral(FloatLiteral fc);
	Object visitIntegerLiteral(IntegerLiteral ic);
	Object visitLongLiteral(LongLiteral lc);
	Object visitStringLiteral(StringLiteral sc);
	Object visitCharacterLiteral(CharacterLiteral cc);
	Object visitAndTerm(AndTerm at);
	Object visitOrTerm(OrTerm ot);
	Object visitNotTerm(NotTerm nt);
	/**
	 * There is no method for SwitchCase; cases are passed to TermFactory as part of a SwitchTerm.
	 */
	Object visitSwitchTerm(SwitchTerm st);
	Object visitTernaryTerm(TernaryTerm tt);
	Object visitGreaterEqTerm(GreaterEqTerm get);
	Object visitGreaterTerm(GreaterTerm gt);
	Object visitLessEqTerm(LessEqTerm let);
	Object visitLessTerm(LessTerm lt);
	Object visitFunctionReference(FunctionReference fr);
	/**
	 * LateBoundDotReference gets a method here even though TermFactory.newLateBoundDotReference
	 * declares only a Term return type.
	 */
	Object visitLateBoundDotReference(LateBoundDotReference dr);
	Object visitMethodReference(MethodReference mr);
	Object visitParamReference(ParamReference pr);
	Object visitPropertyReference(PropertyReference lr);
	Object visitCollectionBasedPropertyReference(CollectionBasedPropertyReference cbpr);
	Object visitThisReference(ThisReference tr);
	Object visitCoercion(Coercion c);
	Object visitIndexLookup(IndexLookup il);
	/**
	 * Per TermFactory.newIsMissingTerm, this term wraps a Reference, not an arbitrary Term.
	 */
	Object visitIsMissingTerm(IsMissingTerm imt);
	/**
	 * SourceReference carries a target term, while SourceTypeReference is built from a source
	 * alone, as their factory methods show.
	 */
	Object visitSourceReference(SourceReference sr);
	Object visitSourceTypeReference(SourceTypeReference str);
}
