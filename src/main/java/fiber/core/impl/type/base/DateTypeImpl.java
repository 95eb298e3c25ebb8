/*
 * Provides the single date type, named "date". It only adds that the type is ordered, and it
 * offers no literal factory.
 */
package fiber.core.impl.type.base;

import fiber.core.impl.type.AbstractType;

/**
 * The date base type (singleton).
 */
public class DateTypeImpl extends AbstractType {

    private static final DateTypeImpl instance = new DateTypeImpl();

    private DateTypeImpl() {
        super("date");
    }

    public static DateTypeImpl getInstance() {
        return instance;
    }

    public boolean isOrderedType() {
        return true;
    }
}
