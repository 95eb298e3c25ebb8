package fiber.core.api.term.function;

import fiber.core.api.term.Term;

import java.util.List;
import java.util.Map;

/**
 * A call of a function, method or lambda with positional or named arguments.
 */
public interface Invocation extends Term {
    Term getTarget();

    List<Term> getArguments();

    Map<String, Term> getArgumentMap();

    boolean wasPositional();
}
