import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.DefinitionFactoryImpl;
import fiber.core.impl.xml.FmlModelLoader;
import fiber.core.impl.xml.FmlModelSerializer;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Loads the model file named on the command line, prints the build messages and each entity with
 * its properties and their types, then writes the model back as FML to standard output.
 */
public class ShopExample {

    public static void main(String[] args) throws Exception {
        FmlModelLoader loader = new FmlModelLoader(new DefinitionFactoryImpl());
        // Build messages (errors, warnings and infos) go to standard output as they occur.
        BuildContextImpl buildContext = new BuildContextImpl();
        Model model = loader.loadModel(new File(args[0]), buildContext);
        System.out.println(buildContext.getErrorCount() + " error(s), " + buildContext.getWarningCount() + " warning(s)");
        if (model == null) {
            System.exit(1);
        }
        for (Entity entity : model.getEntities()) {
            System.out.println("entity " + entity.getName());
            for (Property property : entity.getProperties()) {
                System.out.println("    " + property.getName() + " : " + property.getType().getExpression());
            }
        }
        Writer out = new OutputStreamWriter(System.out, "UTF-8");
        new FmlModelSerializer().saveModel(model, out, buildContext);
        out.flush();
    }
}
