package fiber.core.api.view;

import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;

/**
 * A view property whose value is taken from the view's sources.
 */
public interface SourceProperty extends Property {

    public boolean isId();

    public String getSourceExpression();

    public Term getSourceTerm();

    public void setSourceTerm(Term sourceTerm);
}
