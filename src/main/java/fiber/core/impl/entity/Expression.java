package fiber.core.impl.entity;

import fiber.core.api.Location;
import fiber.core.api.entity.PropertyChild;

/**
 * The text of a property value written as a child element rather than an attribute. Resolution
 * ignores it; it is kept so the serializer can write the element back.
 */
public class Expression implements PropertyChild
{
    protected final Location location;
    protected final String expression;

    public Expression(Location location, String expression)
    {
        this.location = location;
        this.expression = expression;
    }

    public Location getLocation()
    {
        return location;
    }

    public String getExpression()
    {
        return expression;
    }

    public boolean isStyle()
    {
        return false;
    }

    public boolean isExpression()
    {
        return true;
    }
}
