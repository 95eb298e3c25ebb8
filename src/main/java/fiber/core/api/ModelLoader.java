package fiber.core.api;

import java.io.File;
import java.io.Reader;

/**
 * Loads a model, by default resolving it. A load with errors gives null.
 */
public interface ModelLoader {

    public Model loadModel(File file, BuildContext buildContext);

    public Model loadModel(File file, BuildContext buildContext, boolean resolve);

    public Model loadModel(Reader reader, Location location, BuildContext buildContext);

    public Model loadModel(Reader reader, Location location, BuildContext buildContext, boolean resolve);
}
