/*
 * Loads small entity definitions through the Fml helper and checks three things: how derived
 * properties get their types, how methods declared on an entity are called from expressions, and
 * how inline elements share another entity's properties. Successful cases go through
 * PropertiesTest.resolved, which asserts that the model loaded and resolved. Failures go through
 * PropertiesTest.errors, which loads into a fresh Fml and checks that each expected text appears.
 * JUnit builds a new instance for each test, so the fml field never carries messages over from
 * another test.
 */
package fiber.core.definitions;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.impl.term.TermDumper;

import java.util.List;

import org.junit.Test;

import static fiber.core.definitions.PropertiesTest.errors;
import static fiber.core.definitions.PropertiesTest.resolved;
import static org.junit.Assert.*;

/** Derived properties, entity methods called from expressions, and inlined entities. */
public class DerivedTest {

    final Fml fml = new Fml();

    /**
     * Wraps the children in a non-persistent entity A, asserts that the model resolves, and
     * returns A.
     */
    Entity loadA(String children) {
        return resolved(fml, "<entity name='A'>" + children + "</entity>").getEntity("A");
    }

    /**
     * Reads the resolved type's expression string, so tests compare against names like "double".
     */
    static String type(Entity e, String property) {
        return e.getProperty(property).getType().getExpression();
    }

    @Test
    public void derivedPropertiesAreTypedFromTheirValue() {
        // total has no declared type and gets double from integer times double. d declares double
        // although its expression is integer.
        Entity a = loadA("<property name='q' type='integer'/><property name='p' type='double'/>"
                + "<property name='total' expr='q * p'/><property name='d' type='double' expr='q + 2'/>");
        assertEquals("double", type(a, "total"));
        DerivedProperty d = (DerivedProperty) a.getProperty("d");
        assertEquals("double", type(a, "d"));
        // The dump shows a cast to double inserted on the integer side, so the value matches the
        // declared type.
        assertEquals("(double)q + 2", TermDumper.dump(d.getValueTerm()));
    }

    @Test
    public void selfDependentDerivedPropertyIsReported() {
        errors("<entity name='A'>\n<property name='s' expr='s + 1'/></entity>",
                "ERROR /models/test.fml:3:34: derived property \"s\" has ambiguous implicit type (self-dependent)");
    }

    @Test
    public void methodsAreCalledFromExpressions() {
        // The parameter y has a default of 2, so twice(n) with one argument is accepted. The call
        // can be written bare or through this.
        Entity a = loadA("<property name='n' type='integer'/>"
                + "<method name='twice' parameters='x:integer, y:integer = 2' return-type='long'/>"
                + "<property name='d' expr='twice(n)'/><property name='e' expr='this.twice(1, 3) > 0'/>");
        // Parameter names come back in declaration order, including the defaulted y.
        assertEquals(List.of("x", "y"), a.getMethod("twice").getSignature().getParameterNames());
        assertEquals("long", type(a, "d"));
        // Comparing the long result with 0 gives boolean.
        assertEquals("boolean", type(a, "e"));
    }

    @Test
    public void badMethodDeclarationsAndCallsAreReported() {
        String method = "<method name='twice' parameters='x:integer' return-type='integer'/>";
        // 'a' in the expression is a char literal, and the call twice() omits the required x; each
        // mistake gets its own message.
        errors("<entity name='A'>" + method + "<property name='d' expr=\"twice('a')\"/>"
                + "<property name='e' expr='twice()'/></entity>", "type mismatch in invocation of \"twice\", parameter \"x\":"
                + " argument type \"char\" incompatible with parameter type \"integer\"",
                "missing argument \"x\" in call to function/method \"twice\"");
        errors("<entity name='A'>" + method + "\n" + method + "</entity>",
                "ERROR /models/test.fml:3:68: method \"twice\" already defined at location [/models/test.fml:2:85]");
    }

    @Test
    public void inlinedEntityPropertiesJoinTheEntity() {
        // B's m is declared after A; inlining still lets A's expression n + m see it.
        Model m = resolved(fml, "<entity name='A'><property name='n' type='integer'/><inline entity='B'/>"
                + "<property name='d' expr='n + m'/></entity><entity name='B'><property name='m' type='long'/></entity>");
        Entity a = m.getEntity("A");
        // assertSame shows that A exposes B's own property object, not a copy. Integer plus long
        // then types d as long.
        assertSame(m.getEntity("B").getProperty("m"), a.getProperty("m"));
        assertEquals("long", type(a, "d"));
    }

    @Test
    public void circularOrPersistentInlineIsReported() {
        // Column 38 is just past B's inline start tag on the second source line, after the
        // 17-character entity tag and the 20-character inline tag.
        errors("<entity name='A'><inline entity='B'/></entity>\n<entity name='B'><inline entity='A'/></entity>",
                "ERROR /models/test.fml:2:38: inlined entity \"B\" creates a circular dependency");
        // idOf makes B persistent with an id, which inlining rejects.
        errors("<entity name='A'><inline entity='B'/></entity>" + PropertiesTest.idOf("B", ""),
                "only non-persistent entities may be inlined");
    }
}
