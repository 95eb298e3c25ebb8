package fiber.core.api.view;

import fiber.core.api.NamedDeclaration;
import fiber.core.api.type.Type;

/**
 * A named source of a view. A root source is single-valued and has no index expression.
 */
public interface Source extends ViewChild, NamedDeclaration {

    public Type getType();

    public boolean isRoot();

    public String getTypeExpression();

    public String getIndexExpression();

    public String getFilterExpression();
}
