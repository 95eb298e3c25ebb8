/*
 * Tests the entry points of FmlModelLoader: loading from a file path, with or without resolving,
 * and loading from a reader with a given location. It also loads a single entity on its own and
 * checks that registered annotation validators run when a model is resolved. Each test uses its
 * own Fml, so errors and messages stay apart between loads.
 */
package fiber.core.load;

import static org.junit.Assert.*;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.impl.AbstractAnnotationValidator;
import fiber.core.impl.LocationImpl;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Loading a model from a file or a reader, a lone entity, and annotation validators on resolve. */
public class LoadModelTest {

    @Test
    public void loadsFileResolvedOrUnresolved() {
        Fml fml = new Fml();
        // The path is relative, so the test must run from the directory that contains
        // example/shop.fml.
        Model model = fml.loader.loadModel(new File("example/shop.fml"), fml.buildContext);
        assertNotNull(fml.messages(), model);
        assertEquals(0, fml.buildContext.getErrorCount());
        assertEquals("shop", model.getName());
        assertTrue(model.isResolved());
        Entity order = model.getEntity("Order");
        assertEquals("integer", order.getProperty("quantity").getType().getExpression());
        assertEquals("Customer", order.getProperty("customer").getType().getExpression());
        // total is a derived property, and resolving types it double.
        assertEquals("double", order.getProperty("total").getType().getExpression());
        assertEquals("Order[]", model.getEntity("Customer").getProperty("orders").getType().getExpression());

        Fml other = new Fml();
        // With false as the extra argument the loader skips resolution, but the definitions are
        // still loaded.
        Model unresolved = other.loader.loadModel(new File("example/shop.fml"), other.buildContext, false);
        assertNotNull(other.messages(), unresolved);
        assertFalse(unresolved.isResolved());
        assertNotNull(unresolved.getEntity("Order"));
    }

    @Test
    public void loadsReaderNamedAfterLocationStem() {
        Fml fml = new Fml();
        // With no file name to use, the model name is taken from the location's stem, and the
        // hyphen in my-items becomes an underscore.
        Model model = fml.loader.loadModel(new StringReader(Fml.model(
                "<entity name=\"Item\"><property name=\"n\" type=\"integer\"/><property name=\"twice\" expr=\"n * 2\"/></entity>")),
                new LocationImpl("/some/dir/my-items.fml"), fml.buildContext);
        assertNotNull(fml.messages(), model);
        assertEquals("my_items", model.getName());
        assertTrue(model.isResolved());
        assertEquals("integer", model.getEntity("Item").getProperty("twice").getType().getExpression());
    }

    @Test
    public void loadsLoneEntityUnresolved() {
        Fml fml = new Fml();
        // The entity is read on its own without the Fml.model wrapper, so the namespace is
        // declared on the entity element itself.
        Entity entity = fml.loader.loadEntity(new StringReader("<entity xmlns=\"" + Fml.NS + "\" name=\"Item\">\n"
                + "<property name=\"n\" type=\"integer\"/></entity>"), new LocationImpl("/e/item.fml"), fml.buildContext);
        assertNotNull(fml.messages(), entity);
        assertEquals("Item", entity.getName());
        assertNotNull(entity.getChildByName("n"));
        // A lone entity is not resolved by loadEntity.
        assertFalse(entity.isResolved());
    }

    /** Records the entities it visits; rejects entities named "Bad". */
    public static class RecordingValidator extends AbstractAnnotationValidator {
        /**
         * Static because the loader is given the class, not an instance, so the test can only see
         * visits through shared state; it must be cleared before each use.
         */
        static final List<String> visited = new ArrayList<String>();

        public String getId() {
            return "recording";
        }

        public boolean visitEntity(Entity entity) {
            visited.add(entity.getName());
            // Returns false only for an entity named Bad, which rejects it.
            return !entity.getName().equals("Bad");
        }
    }

    @Test
    public void registeredValidatorRunsOnResolve() {
        Fml fml = new Fml();
        // The class is registered once and applies to each later load through this Fml's loader.
        fml.loader.registerAnnotationValidator(RecordingValidator.class);
        RecordingValidator.visited.clear();
        Model model = fml.load("<entity name=\"Good\"><property name=\"n\" type=\"integer\"/></entity>");
        assertEquals(List.of("Good"), RecordingValidator.visited);
        assertTrue(model.isResolved());

        model = fml.load("<entity name=\"Bad\"><property name=\"n\" type=\"integer\"/></entity>");
        assertNotNull(fml.messages(), model);
        // The rejection leaves the model unresolved, although the core resolution finished.
        assertFalse(model.isResolved());
        assertTrue(model.coreResolutionComplete());
    }
}
