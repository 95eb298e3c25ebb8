package fiber.core.api;

import fiber.core.api.entity.Entity;

import java.io.Writer;

/**
 * Writes models and entities; the result tells whether no error was reported.
 */
public interface ModelSerializer {

    public boolean saveModel(Model model, Writer writer, BuildContext buildContext);

    public boolean saveEntity(Entity entity, Writer writer, BuildContext buildContext);
}
