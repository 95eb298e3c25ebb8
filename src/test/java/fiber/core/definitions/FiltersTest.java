/*
 * Checks filters and constraints on a persistent entity A that idOf builds from a fixed set of
 * properties. Criteria filters become criteria terms, order terms and a generated signature.
 * Passthrough filters keep a query string and typed arguments, and constraints are boolean
 * properties. The tests also check that filter property roots follow a property that is replaced
 * before the model is resolved again. Failing definitions go through filterErrors, which places
 * the filter in the same entity and expects a message substring.
 */
package fiber.core.definitions;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.term.TermDumper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static fiber.core.definitions.PropertiesTest.errors;
import static fiber.core.definitions.PropertiesTest.idOf;
import static fiber.core.definitions.PropertiesTest.resolved;
import static org.junit.Assert.*;

/** Criteria and passthrough filters, and constraints. */
public class FiltersTest {

    /**
     * Offers a string, an integer, a string collection and a derived property, so every criterion
     * and order rule has a target that fits and one that does not.
     */
    static final String PROPS = "<property name='name' type='string'/><property name='n' type='integer'/>"
            + "<property name='tags' type='string[]'/><property name='d' expr='n * 2'/>";

    final Fml fml = new Fml();

    /**
     * Loads A with the shared properties plus the given filters or constraints and asserts that it
     * resolves.
     */
    Entity loadA(String children) {
        return resolved(fml, idOf("A", PROPS + children)).getEntity("A");
    }

    /**
     * Static, and it loads into its own Fml through errors, so the instance field is not involved.
     */
    static void filterErrors(String filter, String expected) {
        errors(idOf("A", PROPS + filter), expected);
    }

    @Test
    public void criteriaFilterBuildsCriteriaOrderAndSignature() {
        // &lt; is the XML escape for < inside the attribute. Criteria and order entries are
        // separated by commas.
        Entity a = loadA("<filter name='f' criteria='name =, n >=, n &lt;' order='name asc, n desc'/>"
                + "<filter name='t' criteria='tags'/>");
        CriteriaFilter f = (CriteriaFilter) a.getFilter("f");
        // Each criterion compares a property with a parameter of the same name. The second use of
        // n gets parameter n_2, and the criteria are joined with and from left to right.
        assertEquals("(equals(name, name) and greaterEquals(n, n)) and lessThan(n, n_2)", TermDumper.dump(f.getCriteriaTerm()));
        // Signature parameters follow criterion order, including the renamed n_2.
        assertEquals(List.of("name", "n", "n_2"), f.getSignature().getParameterNames());
        assertEquals(List.of("ascending(name)", "descending(n)"),
                f.getOrderTerms().stream().map(TermDumper::dump).collect(Collectors.toList()));
        // A collection property given without an operator becomes a contains test.
        assertEquals("contains(tags, tags)", TermDumper.dump(((CriteriaFilter) a.getFilter("t")).getCriteriaTerm()));
        // assertSame rather than assertEquals, because two calls must return the identical
        // collection, which shows it is cached.
        assertSame("cached", ((EntityImpl) a).getFilters(Filter.Kind.DECLARED), ((EntityImpl) a).getFilters(Filter.Kind.DECLARED));
    }

    @Test
    public void filterRootsFollowAReplacedProperty() {
        Model m = resolved(fml, idOf("A", PROPS + "<filter name='f' criteria='name =' order='n asc'/>"));
        Entity a = m.getEntity("A");
        CriteriaFilter f = (CriteriaFilter) a.getFilter("f");
        // Two roots: name from the criteria and n from the order.
        assertEquals(2, f.getDataPropertyRoots().size());
        // Removes n and adds a new data property object under the same name. The model must then
        // be resolved again for the filter to bind to it.
        a.removeChildByName("n");
        a.addChild(m.getDefinitionFactory().newDataProperty(new LocationImpl("/models/code.fml"), "n", "integer"));
        assertTrue(m.resolve(fml.buildContext));
        // Both the order roots and the full roots must hold the new n object, not the removed one.
        assertSame(a.getDataProperty("n"), f.getOrderDataPropertyRoots().iterator().next());
        assertSame(a.getDataProperty("n"), f.getDataPropertyRoots().stream().filter(p -> p.getName().equals("n")).findFirst().get());
    }

    @Test
    public void criteriaOperationsIncompatibleWithThePropertyAreReported() {
        String incompatible = "filter criterion specifies an operation incompatible with the type";
        // Both = and > on a string collection count as incompatible operations.
        filterErrors("<filter name='f' criteria='tags ='/>", incompatible);
        filterErrors("<filter name='f' criteria='tags >'/>", incompatible);
        filterErrors("<filter name='f' criteria='name ~'/>", "invalid filter criterion comparison operation \"~\"");
        // d is derived from n * 2, so it cannot be a criterion.
        filterErrors("<filter name='f' criteria='d'/>", "filter criteria can only be defined on data or source properties.");
        String order = "filter order can only be defined on single-valued data properties";
        // Ordering on the derived d is rejected with the same single-valued data property message.
        filterErrors("<filter name='f' order='d asc'/>", order);
        filterErrors("<filter name='f' order='n sideways'/>", "invalid order expression \"n sideways\".");
    }

    @Test
    public void passthroughFilterKeepsQueryAndTypesParameters() {
        // :lo and :hi are named parameters in the query text, which the filter keeps word for
        // word.
        String query = "select a from A a where a.n between :lo and :hi";
        Entity a = loadA("<filter name='p' arguments='lo:integer, hi:long = 10' query=\"" + query + "\"/>");
        PassthroughFilter p = (PassthroughFilter) a.getFilter("p");
        assertEquals(query, p.getQuery());
        assertEquals(List.of("lo", "hi"), p.getSignature().getParameterNames());
        assertEquals("long", p.getSignature().getParameterType("hi").getExpression());
        // The default value's term has the type long, matching the declared type of hi.
        assertEquals("long", p.getSignature().getParameterDefaultValue("hi").getType().getExpression());
    }

    @Test
    public void badPassthroughParametersAreReported() {
        // Listing lo twice is reported along with the duplicated names.
        filterErrors("<filter name='p' arguments='lo:integer, lo:integer' query='q'/>",
                "duplicate parameter names found in method or function: [lo]");
        // 'x' is a char literal, so it cannot serve as the default for an integer parameter.
        filterErrors("<filter name='p' arguments=\"lo:integer = 'x'\" query='q'/>", "calculated type \"char\" of default value"
                + " \"'x'\" for parameter \"lo\" is incompatible with declared parameter type \"integer\"");
    }

    @Test
    public void constraintsAreBooleanValues() {
        Entity a = loadA("<constraint name='positive' expr='n > 0'/>");
        // A constraint appears as a property whose type is boolean.
        assertEquals("boolean", a.getProperty("positive").getType().getExpression());
        // An integer-valued expression is rejected because the constraint's declared type is
        // boolean.
        filterErrors("<constraint name='c' expr='n + 1'/>",
                "type \"integer\" of value expression \"n + 1\" is incompatible with declared type \"boolean\"");
    }
}
