/*
 * Tests building, merging and editing models in code through Model and DefinitionFactoryImpl. The
 * SHOP snippet is loaded from XML and also built by hand in shopInCode; the two must serialize
 * identically and resolve to the same types. Other tests check merging with clash reports, adding
 * and removing definitions, and editing annotations. Annotation validators are checked through
 * Counter, whose counters show which resolve calls reach the validators and whether terms are
 * parsed again.
 */
package fiber.core.model;

import fiber.core.Fml;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.impl.AbstractAnnotationValidator;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.DefinitionFactoryImpl;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.service.StandardFunctionsService;
import fiber.core.impl.xml.FmlModelLoader;
import fiber.core.impl.xml.FmlModelSerializer;
import fiber.core.util.AnnotationsUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.*;

/** Building, merging and editing models in code through Model and DefinitionFactoryImpl. */
public class ModelApiTest {

    /**
     * Order.total is given as an expr child element rather than as an attribute, and it is typed
     * double once resolved.
     */
    static final String SHOP =
        "<entity name=\"Customer\" persistent=\"true\">\n"
        + "  <id name=\"id\" type=\"long\"/>\n"
        + "  <property name=\"name\" type=\"string\"/>\n"
        + "  <property name=\"orders\" type=\"Order[]\" mappedBy=\"customer\"/>\n"
        + "</entity>\n"
        + "<entity name=\"Order\" persistent=\"true\">\n"
        + "  <id name=\"id\" type=\"long\"/>\n"
        + "  <property name=\"customer\" type=\"Customer\" required=\"true\"/>\n"
        + "  <property name=\"quantity\" type=\"integer\"/>\n"
        + "  <property name=\"total\"><expr>quantity * 2.5</expr></property>\n"
        + "</entity>\n"
        + "<service name=\"Pricing\">\n"
        + "  <function name=\"tax\" parameters=\"amount:double\" return-type=\"double\"/>\n"
        + "</service>";

    final StringWriter messages = new StringWriter();
    /**
     * Shared by most tests, so its messages and error count build up within a test.
     */
    final BuildContextImpl bc = new BuildContextImpl(messages, 2);
    final DefinitionFactory f = new DefinitionFactoryImpl();
    /**
     * Every definition built in code carries this location, so its errors start with "ERROR
     * /models/code.fml:7:".
     */
    final Location at = new LocationImpl("/models/code.fml", 7, -1);

    /** The SHOP model, built through the factory. */
    Model shopInCode() {
        // Mirrors SHOP element for element; orders carries mappedBy customer like the XML.
        Model m = f.newModel();
        Entity customer = f.newPersistentEntity(at, "Customer");
        customer.addChild(f.newIdProperty(at, "id", "long"));
        customer.addChild(f.newDataProperty(at, "name", "string"));
        customer.addChild(f.newDataProperty(at, "orders", "Order[]", "customer", null, true, true, false, 0, null, null));
        Entity order = f.newPersistentEntity(at, "Order");
        order.addChild(f.newIdProperty(at, "id", "long"));
        order.addChild(f.newDataProperty(at, "customer", "Customer", null, null, false, true, false, 0, null, null));
        order.addChild(f.newDataProperty(at, "quantity", "integer"));
        order.addChild(f.newDerivedProperty(at, "total", null, "quantity * 2.5"));
        Service pricing = f.newService(at, "Pricing");
        pricing.addFunction(f.newFunctionPrototype(at, "tax", "amount:double", "double"));
        m.addEntity(customer);
        m.addEntity(order);
        m.addService(pricing);
        return m;
    }

    /**
     * Loads the wrapped children through a new FmlModelLoader at the given path; the path also
     * decides the model name.
     */
    static Model load(String children, String path, BuildContextImpl bc) {
        return new FmlModelLoader(new DefinitionFactoryImpl()).loadModel(new StringReader(Fml.model(children)),
                new LocationImpl(path), bc);
    }

    static String save(Model m) {
        StringWriter out = new StringWriter();
        // The build context writes into the same writer as the model, so any message would appear
        // in the text and break the comparison.
        assertTrue(new FmlModelSerializer().saveModel(m, out, new BuildContextImpl(out, 0)));
        return out.toString();
    }

    /** Each property's and function's resolved type, in model order. */
    static String types(Model m) {
        StringBuilder s = new StringBuilder();
        for (Entity e : m.getEntities()) {
            for (Property p : e.getProperties()) {
                s.append(e.getName()).append('.').append(p.getName()).append(':').append(p.getType().getExpression()).append(' ');
            }
        }
        for (Service service : m.getServices()) {
            for (Function fn : service.getFunctions()) {
                s.append(service.getName()).append('.').append(fn.getName()).append(':').append(fn.getType().getExpression());
            }
        }
        return s.toString();
    }

    @Test
    public void modelBuiltInCodeResolvesLikeLoadedFml() {
        Model loaded = load(SHOP, "/models/9-shop.v2.fml", bc);
        assertNotNull(messages.toString(), loaded);
        // The name is derived from the file name in the path.
        assertEquals("__shop", loaded.getName());
        Model built = shopInCode();
        // A model built in code needs an explicit resolve call before its types are known.
        assertTrue(messages.toString(), built.resolve(bc));
        // Identical serialized text shows that the built model matches the loaded one.
        assertEquals(save(loaded), save(built));
        assertEquals(types(loaded), types(built));
        assertTrue(types(built), types(built).contains("Order.total:double "));
        // The property's type is the Customer entity instance itself.
        assertSame(built.getEntity("Customer"), built.getEntity("Order").getProperty("customer").getType());

        // Each model exposes the standard functions as a predefined service, and
        // StandardFunctionsService can be asked about names statically.
        Service builtin = built.getPredefinedService(Model.STANDARD_FUNCTIONS_SERVICE);
        assertNotNull(builtin.getFunction("count"));
        assertTrue(StandardFunctionsService.isMember("count"));
        assertEquals(StandardFunctionsService.CAT_COLLECTION, StandardFunctionsService.lookupCategory("count"));
        assertFalse(StandardFunctionsService.isMember("tax"));
        assertNull(StandardFunctionsService.lookupCategory("tax"));
    }

    @Test
    public void mergeReportsClashesAndKeepsExistingButAddReplaces() {
        Model a = load(SHOP, "/models/a.fml", bc);
        Entity order = a.getEntity("Order");
        Model b = load("<entity name=\"Order\"><property name=\"note\" type=\"string\"/></entity>\n"
                + "<entity name=\"Invoice\"><property name=\"order\" type=\"Order\"/></entity>", "/models/b.fml", bc);
        assertNotNull(messages.toString(), b);
        // A prior error on bc, which lets the test show that loadModelDefinitions judges only the
        // errors of its own call.
        bc.error("earlier");

        // Returns false because Order is defined in both models.
        assertFalse(a.loadModelDefinitions(b, bc));
        assertTrue(messages.toString(), messages.toString().matches("(?s)ERROR : earlier\n"
                + "ERROR /models/b.fml:2:\\d+: definition \"Order\" already declared at location \\[/models/a.fml:7:\\d+\\]\n"));
        assertEquals(2, bc.getErrorCount());
        // On a clash the existing Order stays, but Invoice, which does not clash, is still merged
        // in.
        assertSame(order, a.getEntity("Order"));
        assertSame(b.getEntity("Invoice"), a.getEntity("Invoice"));
        assertFalse(a.isResolved());
        // Merging leaves a unresolved; the fresh context holds no earlier errors.
        assertTrue(messages.toString(), a.resolve(new BuildContextImpl(messages, 2)));
        // After resolving, Invoice.order points at a's own Order.
        assertSame(order, a.getEntity("Invoice").getProperty("order").getType());

        Model c = load("<entity name=\"Coupon\"/>", "/models/c.fml", bc);
        // bc already has two errors, yet the call reports success because it added none.
        assertTrue("only this call's errors count", a.loadModelDefinitions(c, bc));
        assertNotNull(a.getEntity("Coupon"));

        // addModelDefinitions replaces the existing Order without reporting anything, so the error
        // count stays at 2.
        a.addModelDefinitions(b);
        assertSame(b.getEntity("Order"), a.getEntity("Order"));
        assertEquals(2, bc.getErrorCount());
    }

    @Test
    public void editDefinitionsAndResolveAgain() {
        Model m = new Fml().load(SHOP);
        assertTrue(m.isResolved());
        // unresolve returns true only when it changed something; the second call finds the model
        // already unresolved.
        assertTrue(m.unresolve());
        assertFalse(m.isResolved());
        assertFalse(m.unresolve());
        assertTrue(m.resolve(bc));

        Entity note = f.newEntity(at, "Note");
        note.addChild(f.newDataProperty(at, "about", "Customer"));
        // Adding a definition marks the model unresolved until it is resolved again.
        m.addEntity(note);
        assertFalse(m.isResolved());
        assertEquals(3, m.getEntities().size());
        assertTrue(messages.toString(), m.resolve(bc));
        assertSame(m.getEntity("Customer"), note.getProperty("about").getType());
        try {
            // A view may not share a name with an entity, and the call throws instead of
            // reporting.
            m.addView(f.newView(at, "Note", null));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("view name 'Note' collides with entity of the same name", e.getMessage());
        }
        try {
            // A name with a space is rejected by throwing.
            m.setName("my shop");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("invalid model name: 'my shop'"));
        }
        // There is no view Note, so removeView returns null; removeDefinition finds and returns
        // the entity.
        assertNull(m.removeView("Note"));
        assertSame(note, m.removeDefinition("Note"));
        assertEquals(2, m.getEntities().size());
        assertNotNull(m.removeService("Pricing"));
        assertNull(m.getService("Pricing"));

        Entity broken = f.newEntity(at, "Broken");
        broken.addChild(f.newDataProperty(at, "owner", "Nowhere"));
        m.addEntity(broken);
        // The unknown type Nowhere makes resolve fail and leaves the model unresolved.
        assertFalse(m.resolve(bc));
        assertFalse(m.isResolved());
        assertTrue(messages.toString(), messages.toString().startsWith("ERROR /models/code.fml:7: "));
        assertTrue(messages.toString(), messages.toString().contains("Nowhere"));
        // Removing the broken entity is enough for resolve to succeed again.
        m.removeEntity("Broken");
        assertTrue(m.resolve(bc));
    }

    @Test
    public void annotationsOnModelAndDeclarations() {
        // The replacement puts a ui annotation on Customer just before its id; the model-level ui
        // annotation comes first.
        Model m = new Fml().load("<annotation name=\"ui\" label=\"Shop\"/>\n" + SHOP.replace(
                "<id name=\"id\" type=\"long\"/>\n  <property name=\"name\"",
                "<annotation name=\"ui\"><item name=\"label\"> Client </item></annotation>\n"
                + "<id name=\"id\" type=\"long\"/>\n  <property name=\"name\""));
        assertNotNull(m);
        Entity customer = m.getEntity("Customer");
        assertEquals("Shop", m.getAnnotationItem("ui", "label"));
        // Whitespace around the item's element text is trimmed.
        assertEquals("Client", customer.getAnnotationItem("ui", "label"));
        // Order has no ui annotation of its own, so the lookup falls back to the model's.
        assertEquals("Shop", AnnotationsUtil.getAnnotationFromDefinitionOrModel(m, m.getEntity("Order"), "ui", "label"));

        customer.setAnnotationItem("db", "table", "CUST");
        assertEquals(Collections.singletonMap("table", "CUST"), customer.getAnnotationGroup("db"));
        // Group names come back in the order they were added.
        assertEquals("[ui, db]", customer.getAnnotationGroupNames().toString());
        assertEquals("CUST", customer.removeAnnotationItem("db", "table"));
        assertNull(customer.getAnnotationItem("db", "table"));
        assertEquals(Collections.singletonMap("label", "Client"), customer.removeAnnotationGroup("ui"));
        assertNull(customer.getAnnotationItem("ui", "label"));

        m.setAnnotationGroup("db", Collections.singletonMap("schema", "shop"));
        assertEquals("shop", m.getAnnotationItem("db", "schema"));
        // Without the flag, an annotation change does not mark the model unresolved.
        assertTrue("not flagged: no revalidation", m.isResolved());
        m.setRequiresAnnotationResolution(true);
        assertNotNull(m.removeAnnotationGroup("db"));
        // Once the flag is set, removing a group unresolves the model but leaves its core
        // resolution complete, so resolve(bc, false) suffices.
        assertFalse(m.isResolved());
        assertTrue(m.coreResolutionComplete());
        assertTrue(m.resolve(bc, false));
    }

    /** Counts the visits it gets; fails in postProcess, or on data properties, when told to. */
    public static class Counter extends AbstractAnnotationValidator {
        /**
         * Counts of visitModel and visitEntity calls; the test reads them to tell which resolve
         * calls reached this validator.
         */
        int models, entities;
        /**
         * Switches the test flips to make property visits or postProcess fail.
         */
        boolean ok = true, propertiesValid = true;

        public String getId() {
            return "counter";
        }

        public boolean visitModel(Model model) {
            models++;
            return true;
        }

        public boolean visitEntity(Entity entity) {
            entities++;
            return true;
        }

        public boolean visitDataProperty(DataProperty property) {
            return propertiesValid;
        }

        public boolean postProcess() {
            return ok;
        }
    }

    @Test
    public void reResolveWithoutForceRunsOnlyValidators() {
        Model m = new Fml().load(SHOP);
        DerivedProperty total = (DerivedProperty) m.getEntity("Order").getProperty("total");
        Term term = total.getValueTerm();
        Counter v = new Counter();
        // Registering a validator unresolves the model, but the core resolution stays complete.
        m.registerAnnotationValidator(v);
        assertFalse(m.isResolved());
        assertTrue(m.coreResolutionComplete());

        assertTrue(m.resolve(bc, false));
        // Each resolve(bc, false) visits the model once and both entities once, so two calls give
        // 2 models and 4 entities.
        assertTrue(m.resolve(bc, false));
        assertEquals(2, v.models);
        assertEquals(4, v.entities);
        // Without force the value term is the same instance, so terms were not parsed again.
        assertSame("terms not parsed again", term, total.getValueTerm());
        assertTrue(m.resolve(bc));
        // The forced resolve parses the expression again, producing a new term, and the validator
        // runs a third time.
        assertNotSame(term, total.getValueTerm());
        assertEquals(3, v.models);
        Entity customer = m.getEntity("Customer");
        customer.setRequiresAnnotationResolution(true);
        // With the entity flagged, an annotation change unresolves only that entity, and
        // resolve(bc, false) resolves it again.
        customer.setAnnotationItem("db", "table", "C");
        assertFalse(customer.isResolved());
        assertTrue(m.resolve(bc, false));
        assertTrue(customer.isResolved());
        assertEquals(4, v.models);
        // a rejected property and its entity resolve again once the validator accepts them
        v.propertiesValid = false;
        // Rejecting data properties makes this resolve fail.
        assertFalse(m.resolve(bc, false));
        v.propertiesValid = true;
        // Once the validator accepts again, a forced resolve restores both the entity and its
        // property.
        assertTrue(m.resolve(bc));
        assertTrue(customer.isResolved() && customer.getProperty("name").isResolved());

        v.ok = false;
        // A failing postProcess fails resolve even though the core resolution remains complete.
        assertFalse(m.resolve(bc, false));
        assertTrue(m.coreResolutionComplete());
        assertSame(v, m.removeAnnotationValidator("counter"));
        assertTrue(m.resolve(bc, false));
        // 4 after the flagged entity was resolved, then 5, 6 and 7 from the three resolves above;
        // the call after removal adds none.
        assertEquals("removed: not called", 7, v.models);

        // A model created with validator classes instantiates them and makes them reachable by
        // their id.
        Model withClasses = f.newModel(Collections.singletonList(Counter.class));
        assertTrue(withClasses.getAnnotationValidator("counter") instanceof Counter);
    }
}
