/*
 * Base for terms with a single operand: subclasses supply typing and visiting, while this class
 * holds the operand and defines value equality over it.
 */
package fiber.core.impl.term;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.UnaryTerm;

import java.util.Objects;

/**
 * One operand. Equal when of the same class with equal operands.
 */
public abstract class AbstractUnaryTerm extends AbstractTerm implements UnaryTerm {
    protected Term operand;

    public AbstractUnaryTerm(Location location, Term operand) {
        super(location);
        this.operand = operand;
    }

    public Term getOperand() {
        return operand;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(operand, ((AbstractUnaryTerm) o).operand);
    }

    @Override
    public int hashCode() {
        // Mixing in the class name keeps hashes in step with equals, which requires the same
        // class, and separates different operators over one operand.
        return Objects.hash(getClass().getName(), operand);
    }
}
