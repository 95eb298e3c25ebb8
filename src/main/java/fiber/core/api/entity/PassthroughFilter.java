package fiber.core.api.entity;

/**
 * A filter whose query text is passed through unparsed; either string may be null.
 */
public interface PassthroughFilter extends Filter {

    public String getArgumentsExpression();

    public String getQuery();
}
