package fiber.core.api.type;

/**
 * A collection of elements of one type.
 */
public interface CollectionType extends Type {

    public Type getElementType();
}
