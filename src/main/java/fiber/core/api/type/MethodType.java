package fiber.core.api.type;

/**
 * The signature of a method of a structured type.
 */
public interface MethodType extends FunctionType {
}
