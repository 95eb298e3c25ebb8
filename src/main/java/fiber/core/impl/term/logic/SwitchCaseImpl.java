/*
 * Pairs a literal case value with the body that is chosen when the selector equals it. Instances
 * are immutable, so when a body is coerced the owning switch builds a new case instead of changing
 * this one.
 */
package fiber.core.impl.term.logic;

import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.SwitchCase;

import java.util.Objects;

public class SwitchCaseImpl implements SwitchCase {
    private final Literal selectorValue;
    private final Term body;

    public SwitchCaseImpl(Literal selectorValue, Term body) {
        this.selectorValue = selectorValue;
        this.body = body;
    }

    public Literal getSelectorValue() {
        return selectorValue;
    }

    public Term getBody() {
        return body;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SwitchCaseImpl that = (SwitchCaseImpl) o;
        // Both parts are compared by value, so the switch's cases list, and through it the
        // switch's own equals, compares by content.
        return Objects.equals(selectorValue, that.selectorValue) && Objects.equals(body, that.body);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selectorValue, body);
    }
}
