/*
 * Builds a rewritten copy of a term tree in which only the nodes on a path to a replaced subterm
 * are new objects. Each visit first rewrites its children and then compares each result with the
 * original child by reference. If every child came back as the same object, the node itself is
 * returned. Otherwise a new node is made through the term factory with the old location and the
 * new children. `subst` drives one walk, holds the build context in a field while it runs, and
 * asks only the returned root to recompute its type when the root changed.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.IndexLookup;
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
import fiber.core.api.term.literal.CollectionLiteral;
import fiber.core.api.term.literal.Literal;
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
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.ThisReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Visits that are not overridden here fall back to `TermVisitorBase`, which returns the visited
 * node itself, so such nodes are kept as they are. Each child result is cast to `Term`, so a visit
 * that returns anything else fails with a `ClassCastException`.
 */
public class TermSubstitutorBase extends TermVisitorBase {

    /**
     * Used by `subst` to recompute the type of a changed root, and also supplies the factory.
     */
    protected final Resolver resolver;
    /**
     * Fetched from the resolver once in the constructor and used for every rebuilt node.
     */
    protected final TermFactory termFactory;
    /**
     * Holds the context given to `subst` only while that walk runs and is null before and after,
     * so a visit may read it during the walk. Because it is a single field that each call sets and
     * then clears, one instance serves one walk at a time.
     */
    protected BuildContext buildContext;

    public TermSubstitutorBase(
            Resolver resolver) {
        this.resolver = resolver;
        this.termFactory = resolver.getTermFactory();
    }

    /**
     * Entry point for a walk. It returns the input term itself when nothing inside it was
     * replaced.
     */
    public Term subst(Term term, BuildContext buildContext) {
        this.buildContext = buildContext;
        // Double dispatch sends the root to the matching visit method, which recurses through the
        // children and returns either the same object or a rebuilt one.
        Term result = (Term) term.accept(this);
        // The root's type is recalculated only when a new root came back. An unchanged tree keeps
        // the types it already had.
        if (result != term) {
            result.calculateType(resolver, buildContext);
        }
        // Reset so the context is not held after the walk ends.
        this.buildContext = null;
        return result;
    }

    @Override
    public Term visitDivTerm(DivTerm divTerm) {
        Term left = (Term) divTerm.getLeft().accept(this);
        Term right = (Term) divTerm.getRight().accept(this);
        return left == divTerm.getLeft() && right == divTerm.getRight() ? divTerm : termFactory.newDivTerm(divTerm.getLocation(), left, right);
    }

    @Override
    public Object visitMinusTerm(MinusTerm minusTerm) {
        Term left = (Term) minusTerm.getLeft().accept(this);
        Term right = (Term) minusTerm.getRight().accept(this);
        return left == minusTerm.getLeft() && right == minusTerm.getRight() ? minusTerm : termFactory.newMinusTerm(minusTerm.getLocation(), left, right);
    }

    @Override
    public Object visitModTerm(ModTerm modTerm) {
        Term left = (Term) modTerm.getLeft().accept(this);
        Term right = (Term) modTerm.getRight().accept(this);
        return left == modTerm.getLeft() && right == modTerm.getRight() ? modTerm : termFactory.newModTerm(modTerm.getLocation(), left, right);
    }

    @Override
    public Object visitMulTerm(MulTerm mulTerm) {
        Term left = (Term) mulTerm.getLeft().accept(this);
        Term right = (Term) mulTerm.getRight().accept(this);
        return left == mulTerm.getLeft() && right == mulTerm.getRight() ? mulTerm : termFactory.newMulTerm(mulTerm.getLocation(), left, right);
    }

    @Override
    public Object visitPlusTerm(PlusTerm plusTerm) {
        Term left = (Term) plusTerm.getLeft().accept(this);
        Term right = (Term) plusTerm.getRight().accept(this);
        return left == plusTerm.getLeft() && right == plusTerm.getRight() ? plusTerm : termFactory.newPlusTerm(plusTerm.getLocation(), left, right);
    }

    /**
     * A single operand drives the rebuild: the node is kept only if the operand comes back as the
     * same object.
     */
    @Override
    public Object visitUnaryMinusTerm(UnaryMinusTerm unaryMinusTerm) {
        Term operand = (Term) unaryMinusTerm.getOperand().accept(this);
        return operand == unaryMinusTerm.getOperand() ? unaryMinusTerm : termFactory.newUnaryMinusTerm(unaryMinusTerm.getLocation(), operand);
    }

    @Override
    public Object visitEqTerm(EqTerm eqTerm) {
        Term left = (Term) eqTerm.getLeft().accept(this);
        Term right = (Term) eqTerm.getRight().accept(this);
        return left == eqTerm.getLeft() && right == eqTerm.getRight() ? eqTerm : termFactory.newEqTerm(eqTerm.getLocation(), left, right);
    }

    @Override
    public Object visitNotEqTerm(NotEqTerm notEqTerm) {
        Term left = (Term) notEqTerm.getLeft().accept(this);
        Term right = (Term) notEqTerm.getRight().accept(this);
        return left == notEqTerm.getLeft() && right == notEqTerm.getRight() ? notEqTerm : termFactory.newNotEqTerm(notEqTerm.getLocation(), left, right);
    }

    @Override
    public Object visitInvocation(Invocation invocation) {
        // The target is rewritten first and takes part in the unchanged test together with the
        // arguments.
        Term target = (Term) invocation.getTarget().accept(this);
        // A call was built either with positional arguments or with named ones, and the rebuilt
        // call keeps the same form.
        if (invocation.wasPositional()) {
            Collection<Term> arguments = new ArrayList<>();
            for (Term argument : invocation.getArguments()) {
                arguments.add((Term) argument.accept(this));
            }
            // The rebuilt argument list is compared with `equals` rather than element by element
            // by identity, so the outcome follows the `equals` of the original collection and of
            // its terms.
            return target == invocation.getTarget() && arguments.equals(invocation.getArguments()) ? invocation : termFactory.newInvocation(invocation.getLocation(), target, arguments);
        } else {
            // `LinkedHashMap` keeps the names in the order the original map yields them, so the
            // rebuilt named call lists its arguments in the same order.
            Map<String, Term> argumentMap = new LinkedHashMap<>();
            for (Map.Entry<String, Term> entry : invocation.getArgumentMap().entrySet()) {
                argumentMap.put(entry.getKey(), (Term) entry.getValue().accept(this));
            }
            return target == invocation.getTarget() && argumentMap.equals(invocation.getArgumentMap()) ? invocation : termFactory.newNamedInvocation(invocation.getLocation(), target, argumentMap);
        }
    }

    @Override
    public Object visitLambda(Lambda lambda) {
        // Only the body is rewritten. The rebuilt lambda reuses the original's type unchanged.
        Term body = (Term) lambda.getBody().accept(this);
        return body == lambda.getBody() ? lambda : termFactory.newLambda(lambda.getLocation(), lambda.getType(), body);
    }

    @Override
    public Object visitMethodLambda(MethodLambda methodLambda) {
        Term body = (Term) methodLambda.getBody().accept(this);
        return body == methodLambda.getBody() ? methodLambda : termFactory.newMethodLambda(methodLambda.getLocation(), methodLambda.getType(), body);
    }

    @Override
    public Object visitAndTerm(AndTerm andTerm) {
        Term left = (Term) andTerm.getLeft().accept(this);
        Term right = (Term) andTerm.getRight().accept(this);
        return left == andTerm.getLeft() && right == andTerm.getRight() ? andTerm : termFactory.newAndTerm(andTerm.getLocation(), left, right);
    }

    @Override
    public Object visitOrTerm(OrTerm orTerm) {
        Term left = (Term) orTerm.getLeft().accept(this);
        Term right = (Term) orTerm.getRight().accept(this);
        return left == orTerm.getLeft() && right == orTerm.getRight() ? orTerm : termFactory.newOrTerm(orTerm.getLocation(), left, right);
    }

    @Override
    public Object visitNotTerm(NotTerm notTerm) {
        Term operand = (Term) notTerm.getOperand().accept(this);
        return operand == notTerm.getOperand() ? notTerm : termFactory.newNotTerm(notTerm.getLocation(), operand);
    }

    @Override
    public Object visitSwitchTerm(SwitchTerm switchTerm) {
        // The selector, then each case in order, then the default are rewritten, and together they
        // decide whether the switch is kept.
        Term sel = (Term) switchTerm.getSelectorTerm().accept(this);
        Collection<SwitchCase> cases = new ArrayList<>();
        for (SwitchCase switchCase : switchTerm.getCases()) {
            // A case selector must still be a `Literal` after its visit. A visit that turns it
            // into any other term fails on this cast.
            Literal caseSel = (Literal) switchCase.getSelectorValue().accept(this);
            Term caseBody = (Term) switchCase.getBody().accept(this);
            // Each case is kept as the same object when both its selector and its body came back
            // unchanged, so an untouched case stays equal in the comparison below.
            cases.add(caseSel == switchCase.getSelectorValue() && caseBody == switchCase.getBody() ? switchCase : termFactory.newSwitchCase(caseSel, caseBody));
        }
        // A switch without a default keeps null here. Then both sides of `def ==
        // switchTerm.getDefaultTerm()` are null, which counts as unchanged.
        Term def = switchTerm.getDefaultTerm() != null ? (Term) switchTerm.getDefaultTerm().accept(this) : null;
        return sel == switchTerm.getSelectorTerm() && switchTerm.getCases().equals(cases) && def == switchTerm.getDefaultTerm() ? switchTerm :
                termFactory.newSwitchTerm(switchTerm.getLocation(), sel, cases, def);
    }

    @Override
    public Object visitTernaryTerm(TernaryTerm ternaryTerm) {
        // All three branches are rewritten even though only one would be taken at run time.
        Term cond = (Term) ternaryTerm.getConditionTerm().accept(this);
        Term ifTrue = (Term) ternaryTerm.getIfTrueTerm().accept(this);
        Term ifFalse = (Term) ternaryTerm.getIfFalseTerm().accept(this);
        return cond == ternaryTerm.getConditionTerm() && ifTrue == ternaryTerm.getIfTrueTerm() && ifFalse == ternaryTerm.getIfFalseTerm() ? ternaryTerm : termFactory.newTernaryTerm(ternaryTerm.getLocation(), cond, ifTrue, ifFalse);
    }

    @Override
    public Object visitGreaterEqTerm(GreaterEqTerm greaterEqTerm) {
        Term left = (Term) greaterEqTerm.getLeft().accept(this);
        Term right = (Term) greaterEqTerm.getRight().accept(this);
        return left == greaterEqTerm.getLeft() && right == greaterEqTerm.getRight() ? greaterEqTerm : termFactory.newGreaterEqTerm(greaterEqTerm.getLocation(), left, right);
    }

    @Override
    public Object visitGreaterTerm(GreaterTerm greaterTerm) {
        Term left = (Term) greaterTerm.getLeft().accept(this);
        Term right = (Term) greaterTerm.getRight().accept(this);
        return left == greaterTerm.getLeft() && right == greaterTerm.getRight() ? greaterTerm : termFactory.newGreaterTerm(greaterTerm.getLocation(), left, right);
    }

    @Override
    public Object visitLessEqTerm(LessEqTerm lessEqTerm) {
        Term left = (Term) lessEqTerm.getLeft().accept(this);
        Term right = (Term) lessEqTerm.getRight().accept(this);
        return left == lessEqTerm.getLeft() && right == lessEqTerm.getRight() ? lessEqTerm : termFactory.newLessEqTerm(lessEqTerm.getLocation(), left, right);
    }

    @Override
    public Object visitLessTerm(LessTerm lessTerm) {
        Term left = (Term) lessTerm.getLeft().accept(this);
        Term right = (Term) lessTerm.getRight().accept(this);
        return left == lessTerm.getLeft() && right == lessTerm.getRight() ? lessTerm : termFactory.newLessTerm(lessTerm.getLocation(), left, right);
    }

    @Override
    public Object visitLateBoundDotReference(LateBoundDotReference lateBoundDotReference) {
        Term deref = (Term) lateBoundDotReference.getResolved().accept(this);
        // When the resolved term is replaced, the result is the new term on its own, without the
        // late-bound wrapper. When it is unchanged, the wrapper itself is returned.
        return deref == lateBoundDotReference.getResolved() ? lateBoundDotReference : deref;
    }

    @Override
    public Object visitMethodReference(MethodReference methodReference) {
        // The base is the only child. The method, or the property in the next two visits, is
        // carried over unchanged onto the rebuilt reference.
        Term base = (Term) methodReference.getBaseTerm().accept(this);
        return base == methodReference.getBaseTerm() ? methodReference : termFactory.newMethodReference(methodReference.getLocation(), base, methodReference.getMethod());
    }

    @Override
    public Object visitPropertyReference(PropertyReference propertyReference) {
        Term base = (Term) propertyReference.getBaseTerm().accept(this);
        return base == propertyReference.getBaseTerm() ? propertyReference : termFactory.newPropertyReference(propertyReference.getLocation(), base, propertyReference.getProperty());
    }
    
    @Override
    public Object visitCollectionBasedPropertyReference(CollectionBasedPropertyReference reference) {
        Term base = (Term) reference.getBaseTerm().accept(this);
        return base == reference.getBaseTerm() ? reference : termFactory.newCollectionBasedPropertyReference(reference.getLocation(), base, reference.getProperty());
    }

    @Override
    public Object visitThisReference(ThisReference thisReference) {
        return thisReference;
    }

    @Override
    public Object visitCoercion(Coercion coercion) {
        // The inner term is rewritten and the coercion's target type is reused.
        Term term = (Term) coercion.getTerm().accept(this);
        return term == coercion.getTerm() ? coercion : termFactory.newCoercion(coercion.getLocation(), coercion.getType(), term);
    }

    @Override
    public Object visitIndexLookup(IndexLookup indexLookup) {
        // Base and index are both rewritten, and either one changing causes a rebuild.
        Term base = (Term) indexLookup.getBase().accept(this);
        Term index = (Term) indexLookup.getIndex().accept(this);
        return base == indexLookup.getBase() && index == indexLookup.getIndex() ? indexLookup : termFactory.newIndexLookup(indexLookup.getLocation(), base, index);
    }

    @Override
    public Object visitCollectionLiteral(CollectionLiteral collectionLiteral) {
        Collection<Term> elements = new ArrayList<>();
        for (Term value : collectionLiteral.getElements()) {
            elements.add((Term) value.accept(this));
        }
        return elements.equals(collectionLiteral.getElements()) ? collectionLiteral :
                termFactory.newCollectionLiteral(collectionLiteral.getLocation(), elements, collectionLiteral.getType());
    }
}
