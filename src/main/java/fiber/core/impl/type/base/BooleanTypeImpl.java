/*
 * Provides the single boolean type and builds its literals. It reports itself finite with exactly
 * two values.
 */
package fiber.core.impl.type.base;

import fiber.core.api.Location;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.type.base.BooleanType;
import fiber.core.impl.term.literal.BooleanLiteralImpl;
import fiber.core.impl.type.AbstractType;

/**
 * The boolean base type (singleton).
 */
public class BooleanTypeImpl extends AbstractType implements BooleanType {

    private static final BooleanTypeImpl instance = new BooleanTypeImpl();

    private BooleanTypeImpl() {
        super("boolean");
    }

    public static BooleanTypeImpl getInstance() {
        return instance;
    }

    /**
     * Each call builds a new literal tied to this shared type.
     */
    public BooleanLiteral newConstant(Location location, boolean value) {
        return new BooleanLiteralImpl(location, this, value);
    }

    public boolean isFiniteType() {
        return true;
    }

    public int getCardinality() {
        return 2;
    }

    /**
     * Returns a fresh false literal on every call, with no source location since it does not come
     * from model text.
     */
    public Term getDefaultValue() {
        return newConstant(null, false);
    }
}
