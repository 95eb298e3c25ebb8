package fiber.core.api.term;

/**
 * The element of a collection at an integer index: base[index].
 */
public interface IndexLookup extends Term {
    Term getBase();

    Term getIndex();
}
