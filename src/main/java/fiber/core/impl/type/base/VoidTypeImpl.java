/*
 * Provides the single void type, named "void", which adds nothing to the behavior inherited from
 * AbstractType.
 */
package fiber.core.impl.type.base;

import fiber.core.impl.type.AbstractType;

/**
 * The void base type (singleton).
 */
public class VoidTypeImpl extends AbstractType {

    private static final VoidTypeImpl instance = new VoidTypeImpl();

    private VoidTypeImpl() {
        super("void");
    }

    public static VoidTypeImpl getInstance() {
        return instance;
    }
}
