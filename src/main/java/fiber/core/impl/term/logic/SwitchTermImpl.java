/*
 * A switch over literal case values, typed in two phases. getCalculatedTypeNoDefaultCheck checks
 * the case values against the selector, types every body and the default, coerces them to a common
 * type, and writes the coerced bodies back into cases, caseMap and defaultTerm. getCalculatedType
 * wraps that in an error-count scope and adds the rule that a switch without a default must cover
 * every selector value. The mutators clear the stored type after each change.
 */
package fiber.core.impl.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.logic.SwitchTerm;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;
import fiber.core.impl.term.TermDumper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The case values must be compatible with the selector; the bodies and the default are coerced to
 * their common type, the result type. The case map keeps the first case of each value.
 */
public class SwitchTermImpl extends AbstractTerm implements SwitchTerm {
    private final Term selectorTerm;
    /**
     * Every case in the order it was added, duplicates included. The typing code relies on index i
     * here matching index i of its bodies list.
     */
    private final List<SwitchCase> cases = new ArrayList<SwitchCase>();
    /**
     * Holds the first case for each value in the order added. A later duplicate stays in cases but
     * never enters this map, so the map's size counts distinct values.
     */
    private final Map<Literal, SwitchCase> caseMap = new LinkedHashMap<Literal, SwitchCase>();
    /**
     * Not final: typing replaces it with its coerced form, and setDefaultTerm can change it.
     */
    private Term defaultTerm;

    public SwitchTermImpl(Location location, Term selectorTerm, Collection<SwitchCase> cases, Term defaultTerm) {
        this(location, selectorTerm);
        for (SwitchCase switchCase : cases) {
            addCase(switchCase);
        }
        this.defaultTerm = defaultTerm;
    }

    public SwitchTermImpl(Location location, Term selectorTerm) {
        super(location);
        this.selectorTerm = selectorTerm;
    }

    public Term getSelectorTerm() {
        return selectorTerm;
    }

    public List<SwitchCase> getCases() {
        return cases;
    }

    public Map<Literal, SwitchCase> getCaseMap() {
        return caseMap;
    }

    public Term getDefaultTerm() {
        return defaultTerm;
    }

    public void setDefaultTerm(Term defaultTerm) {
        this.defaultTerm = defaultTerm;
        // Clears the stored type, since a new default can change the common type of the bodies.
        type = null;
    }

    public void addCase(SwitchCase switchCase) {
        cases.add(switchCase);
        // putIfAbsent keeps the first case. For example, adding cases for 1, 2 and 1 gives three
        // list entries but a map of size 2.
        caseMap.putIfAbsent(switchCase.getSelectorValue(), switchCase);
        type = null;
    }

    public boolean needsDefault() {
        Type selectorType = selectorTerm.getType();
        // A default is needed unless the selector is typed, its type is finite, and the distinct
        // case values number exactly that type's cardinality. For example, a finite type of
        // cardinality 2 with two distinct values needs no default, and with one value it needs
        // one.
        return selectorType == null || !selectorType.isFiniteType() || caseMap.size() != selectorType.getCardinality();
    }

    public Type getCalculatedTypeNoDefaultCheck(Resolver resolver, BuildContext buildContext) {
        // If the selector cannot be typed, the value checks are skipped, but the bodies are still
        // typed below.
        if (selectorTerm.calculateType(resolver, buildContext)) {
            Type selectorType = selectorTerm.getType();
            Set<Literal> values = new HashSet<Literal>();
            for (SwitchCase switchCase : cases) {
                Literal value = switchCase.getSelectorValue();
                // An incompatible value is reported and kept. Failure comes from the error count
                // in getCalculatedType, not from this method's result.
                if (selectorType.getCommonCoercion(value.getType()) == null) {
                    buildContext.error(value.getLocation(),
                            "switch case value \"{0}\" of type \"{1}\" is incompatible with selector type \"{2}\"",
                            TermDumper.dump(value), value.getType().getExpression(), selectorType.getExpression());
                }
                // Duplicates are found with literal equality, which is by class and value. So two
                // integer 1 cases clash, while an integer 1 and a long 1 do not.
                if (!values.add(value)) {
                    buildContext.error(value.getLocation(), "duplicate switch case value \"{0}\"", TermDumper.dump(value));
                }
            }
        }
        // Case bodies come in case order with the default last, so index i maps back to
        // cases.get(i) and the last slot maps to defaultTerm.
        List<Term> bodies = new ArrayList<Term>();
        for (SwitchCase switchCase : cases) {
            bodies.add(switchCase.getBody());
        }
        if (defaultTerm != null) {
            bodies.add(defaultTerm);
        }
        boolean bodiesTyped = true;
        for (Term body : bodies) {
            // calculateType comes before the accumulated flag, so every body is typed even after
            // an earlier one fails.
            bodiesTyped = body.calculateType(resolver, buildContext) && bodiesTyped;
        }
        // With no cases and no default there is nothing to type; the error is reported and
        // commonType stays null.
        if (bodies.isEmpty()) {
            buildContext.error(location, "switch term has no cases");
        }
        // The bodies list is passed so that coerced bodies can come back in it; the identity test
        // below finds which entries were replaced.
        Type commonType = bodiesTyped && !bodies.isEmpty()
                ? coerceToCommonType(bodies, "switch cases", buildContext) : null;
        if (commonType != null) {
            for (int i = 0; i < cases.size(); i++) {
                SwitchCase switchCase = cases.get(i);
                // Only cases whose body was replaced get a new case object. replace with the old
                // case as the expected value changes the map only if this case is the one stored
                // there, so a later duplicate never displaces the first.
                if (bodies.get(i) != switchCase.getBody()) {
                    SwitchCase coercedCase = new SwitchCaseImpl(switchCase.getSelectorValue(), bodies.get(i));
                    cases.set(i, coercedCase);
                    caseMap.replace(switchCase.getSelectorValue(), switchCase, coercedCase);
                }
            }
            if (defaultTerm != null) {
                // The default holds the last slot of bodies, so its coerced form is taken from
                // there.
                defaultTerm = bodies.get(bodies.size() - 1);
            }
        }
        return commonType;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // The result is kept only if popErrorCount reports zero. So errors that were only
        // reported, such as incompatible or duplicate case values, still make the term untyped.
        buildContext.pushErrorCount();
        Type calculatedType = getCalculatedTypeNoDefaultCheck(resolver, buildContext);
        // Coverage is checked only when typing otherwise succeeded and there is no default.
        if (calculatedType != null && defaultTerm == null && needsDefault()) {
            buildContext.error(location, "switch term without a default must have a case for every selector value");
        }
        return buildContext.popErrorCount() == 0 ? calculatedType : null;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitSwitchTerm(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SwitchTermImpl that = (SwitchTermImpl) o;
        // caseMap is not compared because it is derived from cases.
        return Objects.equals(selectorTerm, that.selectorTerm) && cases.equals(that.cases)
                && Objects.equals(defaultTerm, that.defaultTerm);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selectorTerm, cases, defaultTerm);
    }
}
