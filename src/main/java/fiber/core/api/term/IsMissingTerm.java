package fiber.core.api.term;

import fiber.core.api.term.ref.Reference;

/**
 * Tests at runtime whether the referenced value is missing: missing(x).
 */
public interface IsMissingTerm extends Term {
    Reference getReference();
}
