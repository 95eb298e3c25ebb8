package fiber.core.impl.term.logic;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.equality.EqTerm;
import fiber.core.api.term.equality.NotEqTerm;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.AndTerm;
import fiber.core.api.term.logic.NotTerm;
import fiber.core.api.term.logic.OrTerm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the guard tests of switch cases and decides implication between guard terms. Guards are
 * propositions over atoms compared with equals (and, or, not and boolean constants are
 * interpreted); "x == a" also gives "x != b" for another literal b of the same kind. The reasoning
 * is sound but not complete: what cannot be proven counts as not implied.
 */
public class TermLogic {
    private final Resolver resolver;
    private final TermFactory termFactory;

    public TermLogic(Resolver resolver) {
        this.resolver = resolver;
        this.termFactory = resolver.getTermFactory();
    }

    /**
     * Returns the typed term "selector == value"; it stays untyped after an error.
     */
    public Term caseEqualityTest(Location location, Term selector, Literal value, BuildContext buildContext) {
        return typed(termFactory.newEqTerm(location, selector, value), buildContext);
    }

    /**
     * Returns the typed conjunction of "selector != value" over the case values, or true if there
     * are none.
     */
    public Term switchDefaultTest(Location location, Term selector, Collection<Literal> caseValues,
                                  BuildContext buildContext) {
        Term test = null;
        for (Literal value : caseValues) {
            Term notEq = termFactory.newNotEqTerm(location, selector, value);
            test = test == null ? notEq : termFactory.newAndTerm(location, test, notEq);
        }
        return typed(test != null ? test : termFactory.newBooleanConstant(location, true), buildContext);
    }

    public boolean implies(Term p, Term q, BuildContext buildContext) {
        return diff(q, p, buildContext) == null;
    }

    /**
     * Returns null if given implies required, else the conjuncts of required not implied.
     */
    public Term diff(Term required, Term given, BuildContext buildContext) {
        return residue(required, cases(given, true), buildContext);
    }

    private Term residue(Term required, List<List<Atom>> givenCases, BuildContext buildContext) {
        if (holdsInAll(required, givenCases)) {
            return null;
        }
        if (required instanceof AndTerm) {
            AndTerm and = (AndTerm) required;
            Term left = residue(and.getLeft(), givenCases, buildContext);
            Term right = residue(and.getRight(), givenCases, buildContext);
            if (left == null || right == null) {
                return left == null ? right : left;
            }
            return left == and.getLeft() && right == and.getRight()
                    ? required : typed(termFactory.newAndTerm(required.getLocation(), left, right), buildContext);
        }
        return required;
    }

    private boolean holdsInAll(Term term, List<List<Atom>> givenCases) {
        for (List<Atom> facts : givenCases) {
            if (!inconsistent(facts) && !holds(term, true, facts)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The term (negated if not positive) in disjunctive normal form: a list of conjunctions.
     */
    private List<List<Atom>> cases(Term term, boolean positive) {
        term = strip(term);
        if (term instanceof NotTerm) {
            return cases(((NotTerm) term).getOperand(), !positive);
        }
        if (term instanceof BooleanLiteral) {
            return ((BooleanLiteral) term).getValue() == positive ? List.of(List.of()) : List.of();
        }
        if (term instanceof AndTerm || term instanceof OrTerm) {
            List<List<Atom>> left = cases(((BinaryTerm) term).getLeft(), positive);
            List<List<Atom>> right = cases(((BinaryTerm) term).getRight(), positive);
            List<List<Atom>> result = new ArrayList<List<Atom>>();
            if ((term instanceof AndTerm) == positive) {
                for (List<Atom> l : left) {
                    for (List<Atom> r : right) {
                        List<Atom> both = new ArrayList<Atom>(l);
                        both.addAll(r);
                        result.add(both);
                    }
                }
            } else {
                result.addAll(left);
                result.addAll(right);
            }
            return result;
        }
        return List.of(List.of(atom(term, positive)));
    }

    private boolean holds(Term term, boolean positive, List<Atom> facts) {
        term = strip(term);
        if (term instanceof NotTerm) {
            return holds(((NotTerm) term).getOperand(), !positive, facts);
        }
        if (term instanceof BooleanLiteral) {
            return ((BooleanLiteral) term).getValue() == positive;
        }
        if (term instanceof AndTerm || term instanceof OrTerm) {
            boolean left = holds(((BinaryTerm) term).getLeft(), positive, facts);
            boolean right = holds(((BinaryTerm) term).getRight(), positive, facts);
            return (term instanceof AndTerm) == positive ? left && right : left || right;
        }
        return holds(atom(term, positive), facts);
    }

    private boolean holds(Atom atom, List<Atom> facts) {
        for (Atom fact : facts) {
            if (fact.equals(atom) || excludes(fact, atom)) {
                return true;
            }
        }
        return false;
    }

    private boolean inconsistent(List<Atom> facts) {
        for (Atom fact : facts) {
            if (holds(new Atom(fact.key(), !fact.positive()), facts)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the fact "x == a" gives the atom "x != b" for a literal b of a's kind other than a.
     */
    private static boolean excludes(Atom fact, Atom atom) {
        return fact.positive() && !atom.positive()
                && fact.key() instanceof Equality f && atom.key() instanceof Equality a
                && f.left().equals(a.left()) && f.right().isLiteral() && a.right().isLiteral()
                && f.right().getClass() == a.right().getClass() && !f.right().equals(a.right());
    }

    /**
     * An equality or inequality becomes an Equality key (literal on the right, coercions removed);
     * any other term is its own key.
     */
    private static Atom atom(Term term, boolean positive) {
        if (term instanceof EqTerm || term instanceof NotEqTerm) {
            Term left = strip(((BinaryTerm) term).getLeft());
            Term right = strip(((BinaryTerm) term).getRight());
            Equality key = left.isLiteral() ? new Equality(right, left) : new Equality(left, right);
            // "b == true" is the atom b itself, so a boolean selector's case holds where b does.
            if (key.right() instanceof BooleanLiteral value) {
                return new Atom(key.left(), (positive == (term instanceof EqTerm)) == value.getValue());
            }
            return new Atom(key, positive == (term instanceof EqTerm));
        }
        return new Atom(term, positive);
    }

    private static Term strip(Term term) {
        while (term instanceof Coercion) {
            term = ((Coercion) term).getTerm();
        }
        return term;
    }

    private Term typed(Term term, BuildContext buildContext) {
        term.calculateType(resolver, buildContext);
        return term;
    }

    private record Atom(Object key, boolean positive) {
    }

    private record Equality(Term left, Term right) {
    }
}
