package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.logic.SwitchTerm;
import fiber.core.api.term.logic.TernaryTerm;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.StructuredTypeChildReference;
import fiber.core.api.term.ref.ThisReference;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.impl.term.logic.TermLogic;

import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.collections15.ArrayStack;

/**
 * The responsibility of this visitor is to collect term references and the guard terms they require in order
 * to be valid within the term tree. Each reference's guard is reduced by the ambient guard implied by
 * enclosing and, ternary and switch terms; references whose guard is fully implied are left out.
 */
public class GuardTermCollector extends TermVisitorBase {

    private final TermFactory termFactory;
    private final TermLogic termLogic;
    private final ThisReferenceSubstitutor thisReferenceSubstitutor;
    private final DerivedPropertyInliner derivedPropertyInliner;
    /**
     * Keyed by identity, so textually equal references at different places are kept apart, each
     * with its own location for errors. The returned map is this field and is cleared on the next
     * collect, so callers keeping it must copy it.
     */
    private final IdentityHashMap<StructuredTypeChildReference, Term> refsToGuards;
    private final ArrayStack<Term> ambientGuardStack;
    private Term ambientGuard;
    private BuildContext buildContext;

    public GuardTermCollector(Resolver resolver) {
        this.ambientGuardStack = new ArrayStack<Term>();

        this.termFactory = resolver.getTermFactory();
        this.termLogic = new TermLogic(resolver);
        this.thisReferenceSubstitutor = new ThisReferenceSubstitutor(resolver);
        this.derivedPropertyInliner = new DerivedPropertyInliner(resolver);
        this.refsToGuards = new IdentityHashMap<StructuredTypeChildReference, Term>();

    }

    public Map<StructuredTypeChildReference, Term> collect(Term term, BuildContext buildContext) {
        this.buildContext = buildContext;
        this.refsToGuards.clear();
        // Cached inlinings are dropped on each run.
        this.derivedPropertyInliner.clearCache();
        term.accept(this);
        this.buildContext = null;

        return refsToGuards;
    }

    public Object visitAndTerm(AndTerm term) {
        final Term left = term.getLeft();

        // visit left bounded term without any additional guards
        left.accept(this);

        // the right side is guarded by the ambient guard combined with the left side
        visitLocallyGuardedTerm(left, term.getRight());

        return null;
    }


    public Object visitSwitchTerm(SwitchTerm term) {
        final Term switchSelectorTerm = term.getSelectorTerm();

        // visit switch selector bounded term without any additional guards
        switchSelectorTerm.accept(this);

        for (SwitchCase switchCase : term.getCases()) {
            // create a guard for each case connecting it to the switch selector
            Literal caseSelectorValue = switchCase.getSelectorValue();

            // Each case body is guarded by the selector equalling that case's value.
            Term caseTest = termLogic.caseEqualityTest(caseSelectorValue.getLocation(), switchSelectorTerm,
                    caseSelectorValue, buildContext);

            // untyped case tests are skipped
            if (caseTest.isTyped()) {
                visitLocallyGuardedTerm(caseTest, switchCase.getBody());
            }
        }

        final Term defaultTerm = term.getDefaultTerm();
        if (defaultTerm != null) {
            // create a guard based on all of the non default cases
            final Term defaultTest = termLogic.switchDefaultTest(defaultTerm.getLocation(), switchSelectorTerm,
                    term.getCaseMap().keySet(), buildContext);

            if (defaultTest.isTyped()) {
                visitLocallyGuardedTerm(defaultTest, defaultTerm);
            }
        }

        return term;
    }

    public Object visitTernaryTerm(TernaryTerm term) {
        final Term cond = term.getConditionTerm();

        // visit condition bounded term without any additional guards
        cond.accept(this);

        // create a synthetic guard term for the true case which combines ambient guard with the condition
        visitLocallyGuardedTerm(cond, term.getIfTrueTerm());

        // create a synthetic guard term for the false case which combines ambient guard with the not of the condition
        // use pre-existing NOT terms to limit the number of terms introduced into the expression tree
        final Term notCond =
                cond instanceof NotTerm
                        ? ((NotTerm) cond).getOperand()
                        : termFactory.newNotTerm(cond.getLocation(), cond);

        visitLocallyGuardedTerm(notCond, term.getIfFalseTerm());

        return null;
    }

    private void visitLocallyGuardedTerm(Term localGuard, Term body) {
        // try to recursively expand derived properties in the local guard
        Term inlinedLocalGuard = derivedPropertyInliner.inline(localGuard, buildContext);

        if (buildContext.isDebug()) {
            if (localGuard != inlinedLocalGuard) {
                buildContext.debug(
                        "* inlined local guard: [{0}] -> [{1}]",
                        TermDumper.dump(localGuard),
                        TermDumper.dump(inlinedLocalGuard));
            }
        }

        ambientGuardStack.push(inlinedLocalGuard);

        final Term oldAmbientGuard = ambientGuard;
        // The ambient guard is the conjunction of all enclosing local guards. For example, in a ?
        // (b ? r : s) : t, r is visited under a and b.
        ambientGuard = ambientGuard == null
                ? inlinedLocalGuard :
                termFactory.newAndTerm(ambientGuard.getLocation(), ambientGuard, inlinedLocalGuard);

        body.accept(this);

        // Restored after the body so that sibling terms do not inherit this local guard.
        ambientGuard = oldAmbientGuard;
        ambientGuardStack.pop();
    }

    public Object visitPropertyReference(PropertyReference propertyReference) {
        processTypeChildReference(propertyReference);
        return null;
    }

    public Object visitMethodReference(MethodReference methodReference) {
        processTypeChildReference(methodReference);
        return null;
    }

    private void processTypeChildReference(StructuredTypeChildReference ref) {
        // The base is visited first, so in a.b.c the guards of a.b are collected as well as that
        // of c.
        ref.getBaseTerm().accept(this);

        Term refGuard = inlinedLocalizedGuardTerm(ref);
        if (refGuard != null) {
            if (buildContext.isDebug()) {
                buildContext.debug(
                        "* ref: [{0}], localGuard: [{1}], refGuard: [{2}]",
                        TermDumper.dump(ref),
                        TermDumper.dump(ambientGuard),
                        TermDumper.dump(refGuard));
            }
            // Only the part of the guard not implied by the ambient guard is kept. A null diff
            // means the reference is fully covered.
            refGuard = ambientGuard != null ? termLogic.diff(refGuard, ambientGuard, buildContext) : refGuard;

            // if there is no difference between the reference's guard and its containing scope's guard
            // then the reference is guard-free
            if (refGuard != null) {
                refsToGuards.put(ref, refGuard);
            }
        }
    }

    private Term inlinedLocalizedGuardTerm(StructuredTypeChildReference reference) {
        StructuredTypeChild child = reference.getTypeChild();

        if (child.hasGuard()) {
            Term base = reference.getBaseTerm();

            // A guard is written against `this`, so for any other base it is rewritten in terms of
            // that base.
            Term localizedGuardTerm =
                    base instanceof ThisReference
                            ? child.getGuardTerm()
                            : thisReferenceSubstitutor.subst(child.getGuardTerm(), base, buildContext);

            // try to recursively expand derived properties in the guard
            localizedGuardTerm = derivedPropertyInliner.inline(localizedGuardTerm, buildContext);

            if (buildContext.isDebug()) {
                if (child.getGuardTerm() != localizedGuardTerm) {
                    buildContext.debug(
                            "* inlined localized child guard term: [{0}] -> [{1}]",
                            TermDumper.dump(child.getGuardTerm()),
                            TermDumper.dump(localizedGuardTerm));
                }
            }

            return localizedGuardTerm;
        } else {
            // Null means the child has no guard, and the reference is not recorded.
            return null;
        }
    }
}
