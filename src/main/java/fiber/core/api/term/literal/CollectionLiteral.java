package fiber.core.api.term.literal;

import fiber.core.api.term.Term;
import fiber.core.api.type.CollectionType;

import java.util.List;

/**
 * A collection built from element terms: [a, b, c]. Not a Literal, as its elements need not be
 * constant.
 */
public interface CollectionLiteral extends Term {
    List<Term> getElements();

    int getSize();

    Term getElement(int index);

    CollectionType getType();
}
