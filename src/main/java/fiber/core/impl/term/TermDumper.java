/*
 * Renders a term tree as a readable expression string using the visitor pattern. Each visit method
 * returns a String (typed as Object), built by calling accept(this) on child terms. Operands of
 * operators, ternaries and switches pass through formatWithParens, which adds parentheses around
 * any child that is itself a binary, ternary or switch term, so no precedence table is needed.
 * References whose base is a ThisReference drop the "this." prefix. The only field is the shared
 * INSTANCE, so dump reuses one stateless visitor, and subclasses can override the protected format
 * helpers.
 */
package fiber.core.impl.term;

import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.UnaryTerm;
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
import fiber.core.api.term.logic.SwitchCase;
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
import fiber.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Knows how to convert terms in a string suitable for end users.
 */
public class TermDumper implements TermVisitor {

	/**
	 * One shared visitor for dump; it holds no per-call state, so reusing it across calls and
	 * threads carries nothing over between dumps.
	 */
	protected static final TermDumper INSTANCE = new TermDumper();
	
	/**
	 * A null term gives the text "(null)" instead of an exception; the cast works because every
	 * visit method here returns a String.
	 */
	public static String dump(Term term) {
		return (term != null) ? (String)term.accept(INSTANCE) : "(null)";
	}
	
	@Override
	public Object visitBooleanLiteral(BooleanLiteral term) {
		return Boolean.toString(term.getValue());
	}

	@Override
	public Object visitIntegerLiteral(IntegerLiteral term) {
		return Integer.toString(term.getValue());
	}

	@Override
	public Object visitLongLiteral(LongLiteral term) {
		return Long.toString(term.getValue());
	}

	@Override
	public Object visitDoubleLiteral(DoubleLiteral term) {
		return Double.toString(term.getValue());
	}

	@Override
	public Object visitFloatLiteral(FloatLiteral term) {
		return Float.toString(term.getValue());
	}

	@Override
	public Object visitStringLiteral(StringLiteral term) {
		//TODO: escape quotes
		return "'" + term.getValue() + "'";
	}

	@Override
	public Object visitCharacterLiteral(CharacterLiteral term) {
		return "'" + term.getValue() + "'";
	}

	@Override
	public Object visitParamReference(ParamReference term) {
		return term.getParamName();
	}

	@Override
	public Object visitIndexLookup(IndexLookup term) {
		// Neither base nor index is parenthesized, e.g. base items and index 2 give "items[2]".
		return term.getBase().accept(this) + "[" + term.getIndex().accept(this) + "]";
	}

	@Override
	public Object visitIsMissingTerm(IsMissingTerm isMissingTerm) {
		return "missing(" + isMissingTerm.getReference().accept(this) + ")";
	}

	@Override
	public Object visitSourceReference(SourceReference sourceReference) {
		// A ThisReference base is dropped, so an implicit-receiver reference reads as just the
		// source name; any other base is rendered and joined with a dot, e.g. "order.lines".
		return (sourceReference.getBaseTerm() instanceof ThisReference ? "" : sourceReference.getBaseTerm().accept(this) + ".") 
				+ sourceReference.getSourceName();
	}

	@Override
	public Object visitSourceTypeReference(SourceTypeReference sourceTypeReference) {
		return "source(" + sourceTypeReference.getType().getExpression() + ")";
	}

	@Override
	public Object visitCollectionLiteral(CollectionLiteral collectionLiteral) {
		// The separator is added only between entries (i < len - 1), so elements 1, 2, 3 give "[1,
		// 2, 3]" and an empty literal gives "[]".
		StringBuffer sb = new StringBuffer("[");
		int len = collectionLiteral.getSize();
		for (int i = 0; i < len; i++) {
			sb.append(collectionLiteral.getElement(i).accept(this));
			if (i < len - 1) {
				sb.append(", ");
			}
		}
		sb.append(']');
		return sb.toString();
	}

	@Override
	public Object visitInvocation(Invocation invocation) {
		// The target is rendered as is and followed by the comma-joined arguments from formatArgs,
		// e.g. "max(a, b)".
		return invocation.getTarget().accept(this) + "(" + StringUtils.join(formatArgs(invocation).iterator(), ", ") + ")"; 
	}

	/**
	 * Positional invocations render each argument in order. Otherwise each map entry becomes
	 * "name=value" in the map's iteration order, e.g. "f(x=1, y=2)".
	 */
	protected List<String> formatArgs(Invocation invocation) {
		List<String> formattedArgs = new ArrayList<>();
		if (invocation.wasPositional()) {
			for (Term argument : invocation.getArguments()) {
				formattedArgs.add((String)argument.accept(this));
			}
		} else {
			for (Map.Entry<String, Term> entry : invocation.getArgumentMap().entrySet()) {
				formattedArgs.add(entry.getKey() + "=" + entry.getValue().accept(this));
			}
		}
		return formattedArgs;
	}

	@Override
	public Object visitLambda(Lambda lambda) {
		// Printed as "{type|body}", where the type is shown through its expression text.
		return "{" + lambda.getType().getExpression() + "|" + lambda.getBody().accept(this) + "}";
	}

	@Override
	public Object visitMethodLambda(MethodLambda methodLambda) {
		// A method lambda is printed exactly like a plain lambda.
		return visitLambda(methodLambda);
	}

	@Override
	public Object visitPropertyReference(PropertyReference term) {
		// Same this-omission rule as for source references.
		return (term.getBaseTerm() instanceof ThisReference ? "" : term.getBaseTerm().accept(this) + ".") + term.getPropertyName();
	}

	@Override
	public Object visitCollectionBasedPropertyReference(CollectionBasedPropertyReference term) {
		return (term.getBaseTerm() instanceof ThisReference ? "" : term.getBaseTerm().accept(this) + ".") + term.getPropertyName();
	}

	@Override
	public Object visitOrTerm(OrTerm term) {
		return formatInfixBinop(term, " or ");
	}

	@Override
	public Object visitAndTerm(AndTerm term) {
		return formatInfixBinop(term, " and ");
	}

	@Override
	public Object visitEqTerm(EqTerm term) {
		// formatEqBinop picks " == " or " != " from the boolean flag.
		return formatEqBinop(term, true);
	}

	@Override
	public Object visitNotEqTerm(NotEqTerm term) {
		return formatEqBinop(term, false);
	}

	@Override
	public Object visitLessTerm(LessTerm term) {
		return formatOrderBinop(term, " < ");
	}

	@Override
	public Object visitFunctionReference(FunctionReference functionReference) {
		return functionReference.getFunctionName();
	}

	@Override
	public Object visitLateBoundDotReference(LateBoundDotReference lateBoundDotReference) {
		// Prints the term the dot reference resolved to, not the late-bound form, so the output
		// matches the resolved target.
		return lateBoundDotReference.getResolved().accept(this);
	}

	@Override
	public Object visitMethodReference(MethodReference methodReference) {
		// A compound base is parenthesized, e.g. "(a + b).size"; unlike property references, a
		// this base is printed, giving "this.m".
		return formatWithParens(methodReference.getBaseTerm()) + "." + methodReference.getMethodName();
	}

	@Override
	public Object visitLessEqTerm(LessEqTerm term) {
		return formatOrderBinop(term, " <= ");
	}

	@Override
	public Object visitGreaterEqTerm(GreaterEqTerm term) {
		return formatOrderBinop(term, " >= ");
	}

	@Override
	public Object visitGreaterTerm(GreaterTerm term) {
		return formatOrderBinop(term, " > ");
	}

	@Override
	public Object visitModTerm(ModTerm term) {
		return formatInfixBinop(term, " % ");
	}

	@Override
	public Object visitDivTerm(DivTerm term) {
		return formatInfixBinop(term, " / ");
	}

	@Override
	public Object visitPlusTerm(PlusTerm term) {
		return formatInfixBinop(term, " + ");
	}
	
	@Override
	public Object visitMinusTerm(MinusTerm term) {
		return formatInfixBinop(term, " - ");
	}

	@Override
	public Object visitMulTerm(MulTerm term) {
		return formatInfixBinop(term, " * ");
	}

	@Override
	public Object visitUnaryMinusTerm(UnaryMinusTerm term) {
		return formatUnaryTerm(term, "-");
	}

	@Override
	public Object visitTernaryTerm(TernaryTerm term) {
		// Each part is parenthesized when it is compound, e.g. a condition a > b with branches x
		// and y gives "(a > b) ? x : y".
		return new StringBuffer(formatWithParens(term.getConditionTerm()))
					.append(" ? ")
					.append(formatWithParens(term.getIfTrueTerm()))
					.append(" : ")
					.append(formatWithParens(term.getIfFalseTerm()))
					.toString();
	}

	@Override
	public Object visitNotTerm(NotTerm term) {
		return formatUnaryTerm(term, "!");
	}

	@Override
	public Object visitSwitchTerm(SwitchTerm term) {
		// Each case renders as "value: body", and the cases are joined by ", ". A default term,
		// when present, comes last with no label and gets a leading comma only if at least one
		// case exists. For example, selector s with case 1:'a' and default 'z' gives "s ? [1: 'a',
		// 'z']".
		String cases = StringUtils.join(formatSwitchCases(term).iterator(), ", ");
		String def = term.getDefaultTerm() != null ? (
				cases.length() > 0 ? ", " : "") + term.getDefaultTerm().accept(this) :
					"";
		return formatWithParens(term.getSelectorTerm()) + " ? [" + cases + def + "]";
	}

	protected List<String> formatSwitchCases(SwitchTerm term) {
		List<String> cases = new ArrayList<String>();
		for (SwitchCase c : term.getCases()) {
			cases.add(c.getSelectorValue().accept(this) + ": " + c.getBody().accept(this));
		}
		return cases;
	}

	@Override
	public Object visitThisReference(ThisReference thisReference) {
		return "this";
	}

	@Override
	public Object visitCoercion(Coercion coercion) {
		// Cast style "(Type)term"; the inner term is not parenthesized.
		return "(" + coercion.getType().getExpression() + ")" + coercion.getTerm().accept(this);
	}

	/**
	 * A separate hook for order comparisons, so subclasses can change them apart from other
	 * operators; here it gives the plain infix form.
	 */
	protected Object formatOrderBinop(BinaryTerm term, String op) {
		return formatInfixBinop(term, op);
	}

	protected String formatEqBinop(BinaryTerm term, boolean eq) {
		return formatInfixBinop(term, eq ? " == " : " != ");
	}
	
	/**
	 * Both operands are parenthesized when compound, even for equal precedence: a plus whose left
	 * side is a + b and right side is c gives "(a + b) + c", and a + (b * c) gives "a + (b * c)".
	 */
	protected String formatInfixBinop(BinaryTerm term, String op) {
		return formatInfixBinop(formatWithParens(term.getLeft()), formatWithParens(term.getRight()), op); 
	}
	
	protected String formatInfixBinop(String left, String right, String op) {
		return new StringBuffer(left).append(op).append(right).toString();
	}
	
	protected String formatUnaryTerm(UnaryTerm term, String op) {
		// The operator is written directly before the operand, e.g. "-x", or "-(a - b)" when the
		// operand is binary.
		return new StringBuffer(op).append(formatWithParens(term.getOperand())).toString();
	}
	
	protected String formatWithParens(Term term) {
		String text = (String)term.accept(this);
		return needsParens(term) ? new StringBuffer("(").append(text).append(')').toString() : text;
	}
	
	/**
	 * Only switch, ternary and binary terms are wrapped; every other term prints bare.
	 */
	protected boolean needsParens(Term term) {
		return term instanceof SwitchTerm || term instanceof TernaryTerm || term instanceof BinaryTerm;
	}
}
