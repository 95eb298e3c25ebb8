/*
 * Provides the single blob type, named "blob", which adds nothing to the behavior inherited from
 * AbstractType.
 */
package fiber.core.impl.type.base;

import fiber.core.impl.type.AbstractType;

/**
 * The blob base type (singleton).
 */
public class BlobTypeImpl extends AbstractType {

    private static final BlobTypeImpl instance = new BlobTypeImpl();

    private BlobTypeImpl() {
        super("blob");
    }

    public static BlobTypeImpl getInstance() {
        return instance;
    }
}
