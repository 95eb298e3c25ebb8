/*
 * Target of StructuredType.accept, with one method each for entities and views.
 */
package fiber.core.api.type;

import fiber.core.api.entity.Entity;
import fiber.core.api.view.View;

/**
 * Visits structured types.
 */
public interface TypeVisitor {

    public Object visitEntity(Entity entity);

    public Object visitView(View view);
}
