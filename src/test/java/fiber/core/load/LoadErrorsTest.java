/*
 * Tests that invalid models make Fml.load return null and report each error with its file
 * location. The helper loads the children with a fresh Fml and checks that the expected text
 * occurs in the reported messages.
 */
package fiber.core.load;

import static org.junit.Assert.*;

import fiber.core.Fml;

import org.junit.Test;

/** A bad model loads as null, with each error reported at its file and line. */
public class LoadErrorsTest {

    /**
     * A new Fml per case keeps the messages of each case apart.
     */
    private static void fails(String children, String message) {
        Fml fml = new Fml();
        assertNull(fml.load(children));
        assertTrue(fml.messages(), fml.messages().contains(message));
    }

    @Test
    public void badModelsAreReportedWithFileAndLine() {
        fails("<entity name=\"A\">\n<bogus/></entity>", "ERROR /models/test.fml: XML parse error : Error on line 3");
        fails("<entity name=\"A\">\n<property name=\"p\" type=\"Nowhere\"/></entity>",
                "ERROR /models/test.fml:3: type \"Nowhere\" is undefined");
        fails("<entity name=\"A\">\n<property name=\"n\" type=\"integer\"/>\n<property name=\"d\" expr=\"m + 1\"/></entity>",
                "ERROR /models/test.fml:4:34: could not resolve name \"m\"");
        // A second entity with the same name is reported at its own position, and the message also
        // names where the first one was defined.
        fails("<entity name=\"A\"><property name=\"n\" type=\"integer\"/></entity>\n"
                + "<entity name=\"A\"><property name=\"n\" type=\"integer\"/></entity>",
                "ERROR /models/test.fml:3:18: entity \"A\" already defined at /models/test.fml:2:18");
        // A property with neither a type nor an expression is read as a data property, and its
        // missing type attribute is reported.
        fails("<entity name=\"A\">\n<property name=\"rpm\"><annotation name=\"db\" column=\"RPM\"/></property></entity>",
                "ERROR /models/test.fml:3:22: type attribute missing from data property (\"rpm\")");
    }
}
