package fiber.core.api.view;

import fiber.core.api.type.StructuredType;

import java.util.Map;

/**
 * A structured type whose properties are drawn from named sources.
 */
public interface View extends StructuredType {

    public String getOrderExpression();

    public Source getSource(String name);

    /**
     * The live map, keyed by source name, that the structure build fills.
     */
    public Map<String, Source> getSourceMap();
}
