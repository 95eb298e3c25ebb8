package fiber.core.api.view;

import fiber.core.api.type.StructuredTypeChild;

/**
 * A child that can sit in a view; isSource tells the source kind apart from the others.
 */
public interface ViewChild extends StructuredTypeChild {

    public boolean isSource();
}
