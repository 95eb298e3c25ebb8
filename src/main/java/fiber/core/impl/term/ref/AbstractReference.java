/*
 * Base for references that need no further resolution step. getResolved hands back the reference
 * itself, and the location goes straight to the term base class.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.Location;
import fiber.core.api.term.ref.Reference;
import fiber.core.impl.term.AbstractTerm;

/**
 * A reference that resolves to itself.
 */
public abstract class AbstractReference extends AbstractTerm implements Reference {

    public AbstractReference(Location location) {
        super(location);
    }

    public Reference getResolved() {
        return this;
    }
}
