/*
 * Conditional term: the condition term selects one of two branch terms.
 */
package fiber.core.api.term.logic;

import fiber.core.api.term.Term;

/**
 * cond ? ifTrue : ifFalse
 */
public interface TernaryTerm extends Term {
    Term getConditionTerm();

    Term getIfTrueTerm();

    Term getIfFalseTerm();
}
