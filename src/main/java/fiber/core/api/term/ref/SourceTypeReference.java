package fiber.core.api.term.ref;

import fiber.core.api.view.Source;

/**
 * A reference to the (leaf) type of a source.
 */
public interface SourceTypeReference extends Reference {
    Source getSource();
}
