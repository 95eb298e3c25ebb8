package fiber.core.api.term.ref;

/**
 * A reference to a parameter of the enclosing function.
 */
public interface ParamReference extends Reference {
    String getParamName();
}
