/*
 * Tests how variants attach guards to the properties declared in their cases, and how references
 * to those properties are checked against those guards. Each test loads entity A from an XML
 * snippet through PropertiesTest.resolved, or expects errors through PropertiesTest.errors. It
 * then reads each property's guard term as dumped text, or compares the exact messages. One test
 * builds variant cases directly through DefinitionFactoryImpl to compare them without loading.
 */
package fiber.core.definitions;

import fiber.core.Fml;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.impl.DefinitionFactoryImpl;
import fiber.core.impl.term.TermDumper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static fiber.core.definitions.PropertiesTest.errors;
import static fiber.core.definitions.PropertiesTest.resolved;
import static org.junit.Assert.*;

/** Variants (selector, cases, default, exhaustiveness) and the guards of their case properties. */
public class VariantsTest {

    /**
     * String selector k with a single case 'x', which declares xs, and a default, which declares
     * ds; the tests expect xs to be guarded by k == 'x' and ds by its negation.
     */
    static final String XS = "<property name='k' type='string'/><variant selector='k'>"
            + "<case value=\"'x'\"><property name='xs' type='integer'/></case>"
            + "<default><property name='ds' type='integer'/></default></variant>\n";

    /**
     * A fresh Fml per test instance, so fml.messages() holds only what this test's loads reported.
     */
    final Fml fml = new Fml();

    /**
     * Wraps the children in entity A, loads and resolves the model through
     * PropertiesTest.resolved, and returns A.
     */
    Entity loadA(String children) {
        return resolved(fml, "<entity name='A'>" + children + "</entity>").getEntity("A");
    }

    /**
     * Returns the dumped guard term, or null when the property has no guard; null means the
     * property is present in every case.
     */
    static String guard(Entity e, String property) {
        return e.getProperty(property).hasGuard() ? TermDumper.dump(e.getProperty(property).getGuardTerm()) : null;
    }

    @Test
    public void exhaustiveVariantDropsGuardsAndCombinesDerivedValues() {
        // Both values of the boolean b have a case, so together the two cases cover every selector
        // value; the string selector k gets only 'x' and 'y'.
        Entity a = loadA("<property name='b' type='boolean'/><property name='k' type='string'/>"
                + "<variant selector='b'><case value='true'><property name='both' type='integer'/></case>"
                + "<case value='false'><property name='both' type='integer'/><property name='one' type='integer'/></case></variant>"
                + "<variant selector='k'><case value=\"'x'\"><property name='v' expr='1'/></case>"
                + "<case value=\"'y'\"><property name='v' expr='2'/></case></variant>");
        assertTrue(fml.messages(), fml.messages().contains("INFO /models/test.fml:2:166: identical variant property declarations for \"both\""));
        // both is declared in the true case and the false case, so no selector value is left out
        // and the guard is dropped.
        assertNull(guard(a, "both"));
        assertEquals("b == false", guard(a, "one"));
        // v appears in two cases of a non-exhaustive string selector, so its guard is the
        // disjunction of the two case tests.
        assertEquals("(k == (string)'x') or (k == (string)'y')", guard(a, "v"));
        // The two derived values merge into one switch on k, with a default of 0 for the selector
        // values that no case lists.
        assertEquals("k ? ['x': 1, 'y': 2, 0]", TermDumper.dump(((DerivedProperty) a.getProperty("v")).getValueTerm()));
    }

    @Test
    public void badVariantsAreReported() {
        String k = "<entity name='A'><property name='k' type='string'/>";
        // Two expected messages: the duplicate 'x' case, and the case value k, which is a name
        // rather than a literal.
        errors(k + "<variant selector='k'><case value=\"'x'\"/><case value=\"'x'\"/><case value='k'/></variant></entity>",
                "variant case selector value appears more than once", "case value expression must be a literal constant");
        errors(k + "<variant selector='k'><case value='1'/></variant></entity>",
                "operands have incompatible types: \"string\", \"integer\"");
        // xs is declared at entity level and again in both cases, first with a compatible type and
        // then as string; one message reports the hiding and the other the type clash.
        errors(k + "<property name='xs' type='integer'/><variant selector='k'><case value=\"'x'\"><property name='xs' type='integer'/>"
                + "</case><case value=\"'y'\"><property name='xs' type='string'/></case></variant></entity>",
                "declaration of property \"xs\" is hidden by declaration at",
                "declaration of property \"xs\" is incompatible with previous declaration");
    }

    @Test
    public void casesWithOtherChildrenDiffer() {
        DefinitionFactory f = new DefinitionFactoryImpl();
        // Two cases with the same value "1" and no location; only other gets a child property.
        VariantCase one = f.newVariantCase(null, "1"), other = f.newVariantCase(null, "1");
        other.addChild(f.newDataProperty(null, "p", "integer"));
        // Both the resolved and the unresolved comparisons must see that the children differ.
        assertFalse(one.equals(other) || one.unresolvedEquals(other));
    }

    @Test
    public void caseOnlyPropertiesAreGuardedAndUsableWhereTheCaseIsImplied() {
        // Each expression reads xs only where k == 'x' is known to hold: directly, in a negated
        // ternary, through isX, through other.k for other.xs, or through a self-referencing
        // boolean that implies the case.
        Entity a = loadA(XS + "<property name='isX' expr=\"k == 'x'\"/><property name='other' type='A'/>"
                + "<property name='t' expr=\"k == 'x' ? xs : ds\"/><property name='e' expr=\"k != 'x' ? ds : xs\"/>"
                + "<property name='c' expr=\"k == 'x' and xs > 0\"/><property name='i' expr='isX ? xs : 0'/>"
                + "<property name='o' expr=\"other.k == 'x' ? other.xs : 0\"/>"
                + "<property name='self' type='boolean' expr=\"self and k == 'x'\"/><property name='s' expr='self ? xs : 0'/>"
                + "<variant selector='k'><case value=\"'y'\"><property name='y' expr='ds + 1'/></case></variant>");
        // Takes the first Variant among A's type children, which is the one from XS; the second
        // variant, on 'y', comes later.
        Variant v = (Variant) a.getTypeChildren().stream().filter(c -> c instanceof Variant).findFirst().get();
        assertEquals("k", TermDumper.dump(v.getSelectorTerm()));
        // Only the 'x' case is in the case map; the default is kept apart and read through
        // getDefault.
        assertEquals(List.of("'x'"), v.getCaseMap().keySet().stream().map(TermDumper::dump).collect(Collectors.toList()));
        assertNotNull(v.getDefault());
        assertEquals("k == (string)'x'", guard(a, "xs"));
        assertEquals("k != (string)'x'", guard(a, "ds"));
        // k is declared outside any variant, so it has no guard.
        assertNull(guard(a, "k"));
        // t picks xs or ds, both integer, so the ternary is typed integer.
        assertEquals("integer", a.getProperty("t").getType().getExpression());
    }

    @Test
    public void caseOnlyPropertiesElsewhereFailTheGuardCheck() {
        // Each line below is a counterexample: xs read with no condition, other.xs guarded only by
        // this entity's k, and a self that uses or, so it does not imply k == 'x'.
        errors("<entity name='A'>" + XS + "<property name='bad' expr='xs + 1'/>\n"
                + "<property name='other' type='A'/><property name='o' expr=\"k == 'x' ? other.xs : 0\"/>\n"
                + "<property name='self' type='boolean' expr=\"self or k == 'x'\"/><property name='s' expr='self ? xs : 0'/>"
                + "</entity>", "ERROR /models/test.fml:3: unsatisfied guard [k == (string)'x'] on reference \"xs\"",
                "ERROR /models/test.fml:4: unsatisfied guard [other.k == (string)'x'] on reference \"other.xs\"",
                "ERROR /models/test.fml:5: unsatisfied guard [k == (string)'x'] on reference \"xs\"");
    }

    @Test
    public void booleanSelectorsAreImpliedByTheirOwnValue() {
        // xs sits in case j == false, nested inside case b == true, so reading it needs both
        // conditions.
        String nested = "<property name='b' type='boolean'/><property name='j' type='boolean'/><variant selector='b'>"
                + "<case value='true'><variant selector='j'><case value='false'><property name='xs' type='integer'/>"
                + "</case></variant></case></variant>";
        // Loads with no error, because b and !j imply both enclosing case conditions.
        loadA(nested + "<property name='ok' expr='b and !j ? xs : 0'/>");
        // Testing only b leaves the inner guard j == false unsatisfied, and the error names only
        // that guard.
        errors("<entity name='A'>" + nested + "<property name='bad' expr='b ? xs : 0'/></entity>",
                "unsatisfied guard [j == false] on reference \"xs\"");
    }
}
