package fiber.core.api.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.type.Type;

import java.util.List;
import java.util.Map;

/**
 * Chooses the body of the case whose value equals the selector, or else the default term. Cases
 * and the default may be added after construction; that resets the type.
 */
public interface SwitchTerm extends Term {
    Term getSelectorTerm();

    /**
     * The cases in the order they were added.
     */
    List<SwitchCase> getCases();

    Map<Literal, SwitchCase> getCaseMap();

    /**
     * Null if there is no default.
     */
    Term getDefaultTerm();

    void setDefaultTerm(Term defaultTerm);

    void addCase(SwitchCase switchCase);

    /**
     * False only when the cases cover every value of a finite selector type.
     */
    boolean needsDefault();

    /**
     * Types selector, cases and default and returns the common type of the bodies, without
     * requiring a default and without marking the switch as typed.
     */
    Type getCalculatedTypeNoDefaultCheck(Resolver resolver, BuildContext buildContext);
}
