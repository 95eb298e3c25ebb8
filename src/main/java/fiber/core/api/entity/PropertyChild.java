package fiber.core.api.entity;

/**
 * A child of a property: a style or an expression.
 */
public interface PropertyChild {

    public boolean isStyle();

    public boolean isExpression();
}
