package fiber.core.util;

import fiber.core.api.type.Type;
import fiber.core.impl.type.base.BaseTypesImpl;

/**
 * Static helpers on type expressions.
 */
public class TypeUtility {

    /**
     * @return true if the expression (may be null) names a numeric base type
     */
    public static boolean isTypeExpressionNumeric(String typeExpression) {
        Type type = BaseTypesImpl.getInstance().getType(typeExpression);
        return type != null && type.isNumericType();
    }
}
