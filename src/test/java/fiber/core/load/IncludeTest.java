/*
 * Tests include handling in FmlModelLoader, using real files in a JUnit temporary folder. main.fml
 * includes sub/parts.fml twice under two spellings of the same path, and parts.fml includes
 * main.fml back. The test expects Part to be defined once, the repeats to be skipped with INFO
 * messages, and a missing include to make loading fail.
 */
package fiber.core.load;

import static org.junit.Assert.*;

import fiber.core.Fml;
import fiber.core.api.Model;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Includes merge another file's definitions, relative to the including file; repeats, the main file too, are skipped. */
public class IncludeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the children wrapped by Fml.model to a file under the temporary folder, creating
     * parent folders, and returns the file.
     */
    private File write(String path, String children) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), Fml.model(children));
        return file;
    }

    @Test
    public void includeMergesDefinitionsAndSkipsRepeats() throws Exception {
        // The path is resolved against sub/, so ../main.fml points back at the main file and
        // closes a cycle.
        write("sub/parts.fml", "<include file=\"../main.fml\"/><entity name=\"Part\"><property name=\"weight\" type=\"double\"/></entity>");
        File main = write("main.fml", "<include file=\"sub/parts.fml\"/>\n<include file=\"sub/../sub/parts.fml\"/>\n"
                + "<entity name=\"Box\"><property name=\"part\" type=\"Part\"/>"
                + "<property name=\"w\" expr=\"part.weight\"/></entity>");
        Fml fml = new Fml();
        // Loads from the file through the loader, so include paths are resolved relative to each
        // including file.
        Model model = fml.loader.loadModel(main, fml.buildContext);
        assertNotNull(fml.messages(), model);
        assertTrue(model.isResolved());
        assertNotNull(model.getEntity("Part"));
        // Box's derived property reaches Part's weight across the include, so it is typed double.
        assertEquals("double", model.getEntity("Box").getProperty("w").getType().getExpression());
        assertTrue(fml.messages(), fml.messages().contains(
                "INFO " + main.getPath() + ":3:"));
        assertTrue(fml.messages(), fml.messages().contains(
                "Skipping already processed include file \"sub/../sub/parts.fml\""));
        // The back-include of main.fml is skipped as well, so the cycle ends.
        assertTrue(fml.messages(), fml.messages().contains("Skipping already processed include file \"../main.fml\""));
    }

    @Test
    public void missingIncludeIsAnError() throws Exception {
        File main = write("main.fml", "<include file=\"missing.fml\"/>");
        Fml fml = new Fml();
        assertNull(fml.loader.loadModel(main, fml.buildContext));
        assertTrue(fml.messages(), fml.messages().contains(
                "ERROR " + main.getPath() + ":2:"));
        assertTrue(fml.messages(), fml.messages().contains("File \"missing.fml\" not found"));
    }
}
