/*
 * Adds a fixed name, read through getName, to the structured-type child base, and passes the
 * location on to it unchanged.
 */
package fiber.core.impl.type;

import fiber.core.api.Location;
import fiber.core.api.NamedDeclaration;
import fiber.core.impl.entity.AbstractStructuredTypeChild;

/**
 * A structured type child with a name.
 */
public abstract class AbstractNamedStructuredTypeChild extends AbstractStructuredTypeChild implements NamedDeclaration {

    protected final String name;

    public AbstractNamedStructuredTypeChild(Location location, String name) {
        super(location);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
