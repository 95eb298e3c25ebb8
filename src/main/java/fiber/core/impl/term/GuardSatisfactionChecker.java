package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.StructuredTypeChildReference;
import fiber.core.impl.term.logic.TermLogic;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks that every guarded reference inside a value term is covered by a given guard term. One
 * error is reported per reference whose guard is not implied.
 */
public class GuardSatisfactionChecker {

    private final TermLogic termLogic;
    private final GuardTermCollector guardTermCollector;
    private final DerivedPropertyInliner derivedPropertyInliner;

    public GuardSatisfactionChecker(Resolver resolver) {

        this.termLogic = new TermLogic(resolver);
        this.guardTermCollector = new GuardTermCollector(resolver);
        this.derivedPropertyInliner = new DerivedPropertyInliner(resolver, false);
    }

    public boolean check(BuildContext buildContext,
                         Term guardTerm,
                         Term valueTerm) {

        // if a guard term was provided, try to recursively expand derived properties in the guard
        Term inlinedGuardTerm = guardTerm == null
                ? null
                : derivedPropertyInliner.inline(guardTerm, buildContext);

        if (buildContext.isDebug()) {
            buildContext.debug(
                    "GuardSatisfactionChecker.check[guard: {0}, value: {1}]",
                    TermDumper.dump(inlinedGuardTerm),
                    TermDumper.dump(valueTerm));

            // The pre-inlining guard is printed only when inlining produced a different object.
            if (inlinedGuardTerm != guardTerm) {
                buildContext.debug("\t(inlined guard, was [{0}])", TermDumper.dump(guardTerm));
            }
        }

        // Pushed before collecting, so errors raised while collecting guards also make the check
        // fail.
        buildContext.pushErrorCount();

        Map<StructuredTypeChildReference, Term> refGuards = guardTermCollector.collect(valueTerm, buildContext);

        // guards already known to be satisfied, so their diff need not be computed again
        Set<Term> satisfied = new HashSet<Term>();

        // each unique reference specifies a guard term which must be satisfied for the reference to be valid
        // in the expression tree given the provided guard term
        for (Map.Entry<StructuredTypeChildReference, Term> pair : refGuards.entrySet()) {
            StructuredTypeChildReference ref = pair.getKey();
            Term refGuard = pair.getValue();

            // The set relies on Term equals and hashCode. Equal guards already proven are skipped,
            // while unsatisfied ones are recomputed and reported again for each reference that
            // holds them.
            if (!satisfied.contains(refGuard)) {
                if (buildContext.isDebug()) {
                    buildContext.debug("* needs guard: {0}", TermDumper.dump(refGuard));
                }
                // compute guard "difference"
                // if no guard term was provided, the reference guard is entirely unsatisfied
                Term unsatisfied = inlinedGuardTerm == null
                        ? refGuard
                        : termLogic.diff(refGuard, inlinedGuardTerm, buildContext);

                if (unsatisfied != null) {
                    // if there remains any difference, then we have an unsatisfied guard
                    buildContext.error(
                            ref.getLocation(), "unsatisfied guard [{0}] on reference \"{1}\"",
                            TermDumper.dump(unsatisfied),
                            TermDumper.dump(ref));
                } else {
                    // otherwise, we know this guard is satisfied and don't need to compute the diff
                    // for any other reference which holds this guard
                    satisfied.add(refGuard);
                }
            }
        }

        // True only when neither collection nor any diff reported an error.
        return buildContext.popErrorCount() == 0;
    }
}
