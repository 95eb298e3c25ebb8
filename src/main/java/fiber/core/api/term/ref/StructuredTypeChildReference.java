package fiber.core.api.term.ref;

import fiber.core.api.term.Term;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;

/**
 * A reference to a child of a structured type, reached through a base term.
 */
public interface StructuredTypeChildReference extends Reference {
    Term getBaseTerm();

    /**
     * Valid only after typing.
     */
    StructuredType getBaseType();

    StructuredTypeChild getTypeChild();
}
