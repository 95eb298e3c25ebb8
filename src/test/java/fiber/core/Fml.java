package fiber.core;

import fiber.core.api.Model;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.DefinitionFactoryImpl;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.xml.FmlModelLoader;

import java.io.StringReader;
import java.io.StringWriter;

/** Test support: loads FML text through the real loader and keeps the build messages. */
public class Fml {

    public static final String NS = "http://ns.vendor.example/Fiber/1.0";

    public final StringWriter messages = new StringWriter();

    public final BuildContextImpl buildContext = new BuildContextImpl(messages, 2);

    public final FmlModelLoader loader = new FmlModelLoader(new DefinitionFactoryImpl());

    /** Wraps the given children in a model element. */
    public static String model(String children) {
        return "<model xmlns=\"" + NS + "\">\n" + children + "\n</model>";
    }

    /** Loads and resolves a model made of the given children, located at /models/test.fml. */
    public Model load(String children) {
        return loader.loadModel(new StringReader(model(children)), new LocationImpl("/models/test.fml"), buildContext);
    }

    public String messages() {
        return messages.toString();
    }
}
