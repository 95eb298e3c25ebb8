/*
 * Child reference to a view source, giving the source and its name.
 */
package fiber.core.api.term.ref;

import fiber.core.api.view.Source;

public interface SourceReference extends StructuredTypeChildReference {
    Source getSource();

    String getSourceName();
}
