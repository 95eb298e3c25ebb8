/*
 * Loads models through Fml and checks id, version and data properties, association links between
 * entities, and the split into persistent and non-persistent entities. It also provides the
 * helpers that the other definition tests import. idOf builds a persistent entity with a long id,
 * resolved asserts a successful load and resolution, and errors asserts a failed load whose
 * messages contain the given texts.
 */
package fiber.core.definitions;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DataProperty.AssociationCardinality;
import fiber.core.api.entity.Entity;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

/** Id, version and data properties, associations between entities and persistence, as loaded and resolved. */
public class PropertiesTest {

    final Fml fml = new Fml();

    static String idOf(String entity, String children) {
        // The trailing newline starts each following entity on a new source line, which the
        // expected error positions depend on.
        return "<entity name='" + entity + "' persistent='true'><id name='id' type='long'/>" + children + "</entity>\n";
    }

    /** Loads a model that must resolve. */
    static Model resolved(Fml fml, String children) {
        Model m = fml.load(children);
        // fml.load returns null on failure, and the messages become the assertion text, so a
        // failing test shows the build errors.
        assertNotNull(fml.messages(), m);
        assertTrue(m.isResolved());
        return m;
    }

    @Test
    public void dataPropertiesResolveWithTypesDefaultsAndLength() {
        // A is persistent with an id, a version and two data properties; P has no persistent flag.
        Model m = resolved(fml, idOf("A", "<version name='v'/>"
                + "<property name='s' type='string' length='80' required='true'/>"
                + "<property name='n' type='double' default='1'/>")
                + "<entity name='P'><property name='x' type='integer'/></entity>");
        Entity a = m.getEntity("A");
        assertEquals("long", a.getIdProperty("id").getType().getExpression());
        // A version declared without a type resolves as integer.
        assertEquals("integer", a.getVersionProperty("v").getType().getExpression());
        DataProperty s = a.getDataProperty("s");
        // The length attribute is read as a number.
        assertEquals(80, s.getLength());
        DataProperty n = a.getDataProperty("n");
        // Only s sets required='true', so only s is among the required properties.
        assertTrue(a.getRequiredProperties().contains(s) && !a.getRequiredProperties().contains(n));
        // The default '1' takes the declared double type.
        assertEquals("double", n.getDefaultValueTerm().getType().getExpression());
        // Each collection holds exactly one entity here, so comparing them as lists does not
        // depend on their order.
        assertEquals(List.of(a), List.copyOf(m.getPersistentEntities()));
        assertEquals(List.of(m.getEntity("P")), List.copyOf(m.getNonPersistentEntities()));
    }

    /** Loads a model that must fail and checks that the messages contain each expected text. */
    static void errors(String children, String... expected) {
        // A fresh Fml for each call keeps messages from other loads out of the check.
        Fml fml = new Fml();
        // A load whose model has errors returns null.
        assertNull(fml.load(children));
        for (String text : expected) {
            // contains allows partial texts. When the check fails, all messages become the
            // assertion text.
            assertTrue(fml.messages(), fml.messages().contains(text));
        }
    }

    @Test
    public void dataPropertyErrorsAreReported() {
        errors(idOf("A", "<property name='n' type='integer' length='3'/>"
                + "<property name='d' type='integer' default=\"'x'\"/>")
                + idOf("C", "").replace("'long'", "'long[]'"),
                "ERROR /models/test.fml:2:109: length is only valid on string or blob type properties",
                "an id property can not be a collection",
                "type \"char\" of default expression \"'x'\" is incompatible with declared type \"integer\"");
        // Column 36 is just past the 35-character start tag of the persistent entity B, which
        // declares no id.
        errors("<entity name='B' persistent='true'><property name='t' type='string'/></entity>",
                "ERROR /models/test.fml:2:36: persistent entity \"B\" must define an id property");
        // An id element inside an entity without persistent='true' is rejected.
        errors("<entity name='N'><id name='id' type='long'/></entity>",
                "element \"id\" is not allowed in the non-persistent entity \"N\"");
    }

    @Test
    public void associationsResolveWithMappedByAndCardinality() {
        // A holds a collection of B mapped by B.a and a collection of P. B points to A and C. P
        // points to C and holds Qs, and Q holds Ps, so P and Q refer to each other.
        Model m = resolved(fml, idOf("A", "<property name='bs' type='B[]' mappedBy='a'/><property name='parts' type='P[]'/>")
                + idOf("B", "<property name='a' type='A'/><property name='c' type='C'/>")
                + idOf("C", "")
                + "<entity name='P'><property name='c' type='C'/><property name='qs' type='Q[]'/></entity>"
                + "<entity name='Q'><property name='ps' type='P[]'/></entity>");
        Entity a = m.getEntity("A"), b = m.getEntity("B"), c = m.getEntity("C"), p = m.getEntity("P"), q = m.getEntity("Q");
        DataProperty bs = a.getDataProperty("bs"), ba = b.getDataProperty("a");
        // mappedBy links bs to B's a, and a lists bs as its only mapping property.
        assertSame(ba, bs.getMappedByProperty());
        assertEquals(List.of(bs), ba.getMappingProperties());
        // The single-valued side is many-to-one and the mapped collection is one-to-many.
        assertEquals(AssociationCardinality.MANY_TO_ONE, ba.getAssociationCardinality());
        assertEquals(AssociationCardinality.ONE_TO_MANY, bs.getAssociationCardinality());
        // The collection of persistent B is an association, while the collection of non-persistent
        // P is an aggregation.
        assertTrue(bs.isAssociation() && !bs.isAggregation());
        assertTrue(a.getProperty("parts").isAggregation());
        // With the last flag false, only B and P are returned, each of which has a property of
        // type C. With it true, A and Q join; they reach C only through B or P.
        assertEquals(Set.of(b, p), m.getAssociatingEntities(c, false, false));
        assertEquals(Set.of(a, b, p, q), m.getAssociatingEntities(c, false, true));
        // A and Q are the entities with a collection of P.
        assertEquals(Set.of(a, q), m.getAggregatingEntities(p, false));
        // a walk through a cycle gives every entity on it the same complete set, whichever is asked first
        assertEquals(Set.of(a, b, c), Set.copyOf(a.getAssociatedEntities(true, false)));
        assertEquals(Set.of(a, b, c), Set.copyOf(b.getAssociatedEntities(true, false)));
        // P holds Qs and Q holds Ps, so from either side the aggregated set is both.
        assertEquals(Set.of(p, q), Set.copyOf(p.getAggregatedEntities(true)));
        assertEquals(Set.of(p, q), Set.copyOf(q.getAggregatedEntities(true)));
    }

    @Test
    public void badMappedByIsReported() {
        // zz does not exist on B, and n exists but is an integer rather than A, so it triggers the
        // second message.
        errors(idOf("A", "<property name='bs' type='B[]' mappedBy='zz'/><property name='cs' type='B[]' mappedBy='n'/>")
                + idOf("B", "<property name='a' type='A'/><property name='n' type='integer'/>"),
                "mapping property \"zz\" not found on type \"B[]\"",
                "mappedBy property must be a data property and its type must be the parent entity");
    }
}
