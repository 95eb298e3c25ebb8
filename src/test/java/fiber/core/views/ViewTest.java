/*
 * Loads views over the persistent Customer and Order entities and checks how sources and view
 * properties are typed, and which errors are reported. A view declares named sources; its id and
 * plain properties read from them through source expressions, while expr properties compute from
 * other view properties. A view can itself serve as the type of another view's source. The error
 * tests expect load to return null and compare the full message text with positions.
 */
package fiber.core.views;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.Property;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.core.impl.term.TermDumper;
import org.junit.Test;

import java.util.Collection;

import static org.junit.Assert.*;

/** Views over entities and views: sources, source (id) properties, their types and the errors. */
public class ViewTest {

    /**
     * Order's customer property is typed Customer, which gives the path o.customer.id used by
     * index expressions; each entity declares a long id.
     */
    private static final String ENTITIES =
            "<entity name=\"Customer\" persistent=\"true\"><id name=\"id\" type=\"long\"/>"
            + "<property name=\"name\" type=\"string\"/></entity>\n"
            + "<entity name=\"Order\" persistent=\"true\"><id name=\"id\" type=\"long\"/>"
            + "<property name=\"customer\" type=\"Customer\"/><property name=\"quantity\" type=\"integer\"/></entity>\n";

    /**
     * Lists property names in collection order as a bracketed string, such as [id, who, qty,
     * many].
     */
    private static String names(Collection<? extends Property> properties) {
        return properties.stream().map(Property::getName).toList().toString();
    }

    @Test
    public void viewResolvesSourcesAndPropertyTypes() {
        Fml fml = new Fml();
        // Sources: o is a single Order, c a Customer picked by an index expression, all an Order
        // collection narrowed by a filter, and n a plain integer.
        Model model = fml.load(ENTITIES
                + "<view name=\"OrderLine\">\n"
                + "  <source name=\"o\" type=\"Order\"/>\n"
                + "  <source name=\"c\" type=\"Customer\" indexExpr=\"value.id == o.customer.id\"/>\n"
                + "  <source name=\"all\" type=\"Order[]\" filterExpr=\"value.quantity > 1\"/>\n"
                + "  <source name=\"n\" type=\"integer\"/>\n"
                + "  <id name=\"id\" source=\"o.id\"/>\n"
                + "  <property name=\"who\" source=\"c.name\"/>\n"
                + "  <property name=\"qty\" type=\"double\" source=\"o.quantity\"/>\n"
                + "  <property name=\"many\" source=\"count(all)\"/>\n"
                + "  <property name=\"twice\" expr=\"qty * 2\"/>\n"
                + "</view>\n"
                + "<view name=\"Top\"><source name=\"l\" type=\"OrderLine\"/><property name=\"who\" source=\"l.who\"/></view>");
        assertNotNull(fml.messages(), model);
        assertEquals("", fml.messages());
        View view = model.getView("OrderLine");
        assertTrue(view.isResolved());
        assertEquals("Order", view.getSource("o").getType().getExpression());
        assertEquals("Order[]", view.getSource("all").getType().getExpression());
        assertEquals("integer", view.getSource("n").getType().getExpression());
        // root: single-valued without an index
        assertTrue(view.getSource("o").isRoot());
        // c has an index and all is collection-valued, so neither is a root; n counts as a root
        // even though it is not an entity.
        assertFalse(view.getSource("c").isRoot());
        assertFalse(view.getSource("all").isRoot());
        assertTrue(view.getSource("n").isRoot());

        // Only the id element counts as an id property, and its long type comes from Order.id.
        assertEquals("[id]", names(view.getIdProperties()));
        assertEquals("long", view.getProperty("id").getType().getExpression());
        assertEquals("string", view.getProperty("who").getType().getExpression());
        // The declared double overrides the integer of o.quantity, and the source term gets a cast
        // rather than an error.
        assertEquals("double", view.getProperty("qty").getType().getExpression());
        assertEquals("(double)o.quantity", TermDumper.dump(((SourceProperty) view.getProperty("qty")).getSourceTerm()));
        // count over the all collection yields an integer.
        assertEquals("integer", view.getProperty("many").getType().getExpression());
        // twice has no source and is typed from qty * 2, where qty is already double.
        assertEquals("double", view.getProperty("twice").getType().getExpression());
        // twice is left out because it is computed by expr rather than read from a source.
        assertEquals("[id, who, qty, many]", names(view.getNonDerivedProperties()));

        View top = model.getView("Top");
        // The type of source l is the OrderLine view object itself, so l.who resolves through that
        // view's property.
        assertSame(view, top.getSource("l").getType());
        assertEquals("string", top.getProperty("who").getType().getExpression());
        // Resolving the loaded model again through fml.buildContext must succeed and add no
        // messages.
        assertTrue("resolves again", model.resolve(fml.buildContext));
        assertEquals("", fml.messages());
    }

    @Test
    public void unknownSourceIsAnError() {
        Fml fml = new Fml();
        // p is not a declared source of Bad, so the name cannot be resolved in the view's context.
        assertNull(fml.load(ENTITIES
                + "<view name=\"Bad\"><source name=\"o\" type=\"Order\"/>\n"
                + "<property name=\"a\" source=\"p.quantity\"/></view>"));
        assertEquals("ERROR /models/test.fml:5:41: could not resolve name \"p\" in the context of type \"Bad\"\n",
                fml.messages());
    }

    @Test
    public void sourceAndSourcePropertyTypeErrors() {
        Fml fml = new Fml();
        // Each source or property line carries one fault: an undefined type, an index on a
        // collection, an integer filter, an unknown property and date declared over an integer.
        assertNull(fml.load(ENTITIES
                + "<view name=\"Bad\">\n"
                + "  <source name=\"o\" type=\"Order\"/>\n"
                + "  <source name=\"x\" type=\"Nowhere\"/>\n"
                + "  <source name=\"all\" type=\"Order[]\" indexExpr=\"value.quantity > 1\"/>\n"
                + "  <source name=\"some\" type=\"Order[]\" filterExpr=\"value.quantity\"/>\n"
                + "  <property name=\"b\" source=\"o.weight\"/>\n"
                + "  <property name=\"c\" type=\"date\" source=\"o.quantity\"/>\n"
                + "</view>"));
        // Errors for the undefined type and the unknown property give only a line, with no column.
        assertEquals("ERROR /models/test.fml:6: type \"Nowhere\" is undefined\n"
                + "ERROR /models/test.fml:7:69: source \"all\" cannot have an index expression. "
                + "Collection-valued sources must have a filter expression.\n"
                + "ERROR /models/test.fml:8:67: filter expression of source \"some\" must be a boolean\n"
                + "ERROR /models/test.fml:9: unable to resolve name \"weight\" in the context of type \"Order\"\n"
                + "ERROR /models/test.fml:10:55: type \"integer\" of source expression \"o.quantity\" "
                + "is incompatible with declared type \"date\"\n", fml.messages());

        // the loader reports a source without type and a view property without source
        fml = new Fml();
        // A source with no type and a view property with no source are each reported with the
        // element's name in parentheses.
        assertNull(fml.load("<view name=\"Bad\">\n<source name=\"o\"/>\n<property name=\"q\"/>\n</view>"));
        assertEquals("ERROR /models/test.fml:3:19: type attribute missing from source (\"o\")\n"
                + "ERROR /models/test.fml:4:21: source attribute missing from source property (\"q\")\n", fml.messages());
    }
}
