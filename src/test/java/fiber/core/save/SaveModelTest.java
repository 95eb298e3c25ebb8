/*
 * Loads FML text through Fml and writes the resulting model or entity back with
 * FmlModelSerializer. Each test checks the output against exact expected text, or reloads it in a
 * new Fml and compares the describe strings of both. The describe helpers flatten definitions into
 * one string, so a lost annotation, child kind, type or value expression makes the comparison
 * fail. The include test first writes files into a per-test temporary folder. The last test passes
 * a writer whose write and flush throw, to check how save failures are counted in the build
 * context.
 */
package fiber.core.save;

import static org.junit.Assert.*;

import fiber.core.Fml;
import fiber.core.api.Definition;
import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.xml.FmlModelSerializer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Saving models and entities as FML and loading the saved text back. */
public class SaveModelTest {

    /**
     * JUnit creates a fresh temporary folder for each test and deletes it afterwards, so files
     * written by the include test do not carry over.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Definitions with their annotations, properties, type expressions, value expressions and functions. */
    static String describe(Model model) {
        // Model-level annotation groups come first, then each definition adds its name and groups
        // on a new line, so the order of definitions is part of the comparison.
        StringBuilder s = new StringBuilder(model.getAnnotationGroups().toString());
        for (Definition d : model.getDefinitions()) {
            s.append('\n').append(d.getName()).append(d.getAnnotationGroups());
            // Structured types add one entry per child. Services add the name, parameter
            // expression and return type expression of each function. Other definitions add only
            // their name and groups.
            if (d instanceof StructuredType) {
                s.append(describe((StructuredType) d));
            } else if (d instanceof Service) {
                for (Function f : ((Service) d).getFunctions()) {
                    s.append(' ').append(f.getName()).append(f.getParametersExpression()).append(f.getReturnTypeExpression());
                }
            }
        }
        return s.toString();
    }

    /**
     * Each entry holds the child's class simple name and annotation groups, so a child read back
     * as a different implementation class changes the string even when its name is the same.
     */
    static String describe(StructuredType type) {
        StringBuilder s = new StringBuilder();
        for (StructuredTypeChild c : type.getTypeChildren()) {
            s.append(' ').append(c.getClass().getSimpleName()).append(c.getAnnotationGroups());
            // Properties add their name and type expression, and derived ones add '=' and their
            // value expression, e.g. '=qty * price' for total.
            if (c.isProperty()) {
                Property p = (Property) c;
                s.append(p.getName()).append(':').append(p.getTypeExpression())
                        .append(p.isDerived() ? "=" + ((DerivedProperty) p).getValueExpression() : "");
            }
        }
        return s.toString();
    }

    /**
     * Fails the test with the collected messages if saveModel returns false. trim drops
     * surrounding whitespace so the result can be compared to expected text directly.
     */
    static String save(Model model, Fml fml) {
        StringWriter out = new StringWriter();
        assertTrue(fml.messages(), new FmlModelSerializer().saveModel(model, out, fml.buildContext));
        return out.toString().trim();
    }

    @Test
    public void savedModelLoadsBackAlike() {
        Fml fml = new Fml();
        // One source covers a model annotation, a style with a validation, a persistent entity
        // with id, styled, required and derived properties and a constraint, a service function,
        // and a view over the entity.
        Model model = fml.load("<annotation name=\"doc\" author=\"me\"/>\n"
                + "<style name=\"Money\"><validation text=\"'neg'\" expr=\"value &gt;= 0\"/></style>\n"
                + "<entity name=\"Item\" persistent=\"true\"><annotation name=\"table\"><item name=\"name\">ITEMS</item></annotation>\n"
                + "<id name=\"id\" type=\"long\"/><property name=\"price\" type=\"double\" style=\"Money\"/>\n"
                + "<property name=\"qty\" type=\"integer\" required=\"true\" default=\"1\"/>\n"
                + "<property name=\"total\" expr=\"qty * price\"/><constraint name=\"positive\" expr=\"qty &gt; 0\"/></entity>\n"
                + "<service name=\"Tax\"><function name=\"rate\" parameters=\"amount:double\" return-type=\"double\"/></service>\n"
                + "<view name=\"Items\"><source name=\"i\" type=\"Item\"/><id name=\"id\" source=\"i.id\"/>"
                + "<property name=\"total\" source=\"i.total\"/></view>");
        assertNotNull(fml.messages(), model);
        String saved = save(model, fml);
        // The output must be a full model element carrying the FML namespace, which the reload
        // below parses on its own.
        assertTrue(saved, saved.startsWith("<model xmlns=\"" + Fml.NS + "\">"));

        // A separate Fml is used for the reload; an error count of 0 and isResolved confirm that
        // the saved text resolves by itself.
        Fml again = new Fml();
        Model reloaded = again.loader.loadModel(new StringReader(saved), new LocationImpl("/models/saved.fml"), again.buildContext);
        assertNotNull(again.messages() + saved, reloaded);
        assertEquals(0, again.buildContext.getErrorCount());
        assertTrue(reloaded.isResolved());
        // describe compares every definition, child kind, annotation, type and value expression of
        // the two models, in order.
        assertEquals(describe(model), describe(reloaded));
        Entity item = reloaded.getEntity("Item");
        assertTrue(item.isPersistentEntity());
        // total was declared with only expr, so its type comes from qty * price (integer times
        // double) and must resolve to double again after the reload; the view's total gets the
        // same type through i.total.
        assertEquals("double", item.getProperty("total").getType().getExpression());
        assertEquals("ITEMS", item.getAnnotationItem("table", "name"));
        assertEquals("me", reloaded.getAnnotationItem("doc", "author"));
        assertEquals("double", reloaded.getView("Items").getProperty("total").getType().getExpression());
    }

    @Test
    public void savedEntityLoadsBack() {
        Fml fml = new Fml();
        // loadEntity reads a lone entity element, so the namespace is put on that element itself.
        Entity entity = fml.loader.loadEntity(new StringReader("<entity xmlns=\"" + Fml.NS + "\" name=\"Item\">"
                + "<annotation name=\"g\" k=\"v\"/><property name=\"n\" type=\"integer\"/>"
                + "<property name=\"twice\" expr=\"n * 2\"/></entity>"), new LocationImpl("/e/item.fml"), fml.buildContext);
        assertNotNull(fml.messages(), entity);
        StringWriter out = new StringWriter();
        assertTrue(fml.messages(), new FmlModelSerializer().saveEntity(entity, out, fml.buildContext));
        String saved = out.toString().trim();
        // a bare entity; a fresh context writes values as elements
        assertTrue(saved, saved.startsWith("<entity xmlns=\"" + Fml.NS + "\" name=\"Item\">"));
        assertTrue(saved, saved.contains("<expr><![CDATA[n * 2]]></expr>"));

        // The same Fml and build context load the saved text back, under a different location.
        Entity reloaded = fml.loader.loadEntity(new StringReader(saved), new LocationImpl("/e/saved.fml"), fml.buildContext);
        assertNotNull(fml.messages() + saved, reloaded);
        assertEquals("Item", reloaded.getName());
        assertEquals("v", reloaded.getAnnotationItem("g", "k"));
        assertEquals(describe(entity), describe(reloaded));
    }

    /** Values, annotation items and function parameters come back in the form they were read in. */
    @Test
    public void valuesKeepAttributeOrElementForm() {
        // Pairs such as d1/d2, q1/q2 and the display/edit masks give the same kind of value once
        // as an attribute and once as a CDATA element, while m1 and m2 declare their parameters
        // under two different attribute names.
        String children = "  <annotation name=\"doc\" author=\"me\">\n"
                + "    <item name=\"note\">hello</item>\n"
                + "  </annotation>\n"
                + "  <style name=\"S\">\n"
                + "    <display-mask mask=\"'0'\"/>\n"
                + "    <edit-mask>\n"
                + "      <mask><![CDATA['9']]></mask>\n"
                + "    </edit-mask>\n"
                + "  </style>\n"
                + "  <style name=\"T\">\n"
                + "    <validation text=\"'t'\">\n"
                + "      <expr><![CDATA[value != '']]></expr>\n"
                + "    </validation>\n"
                + "  </style>\n"
                + "  <entity name=\"E\" persistent=\"true\">\n"
                + "    <id name=\"id\" type=\"long\"/>\n"
                + "    <property name=\"n\" type=\"integer\"/>\n"
                + "    <property name=\"d1\" expr=\"n + 1\"/>\n"
                + "    <property name=\"d2\">\n"
                + "      <expr><![CDATA[n * 2]]></expr>\n"
                + "    </property>\n"
                + "    <constraint name=\"c\">\n"
                + "      <expr><![CDATA[n > 0]]></expr>\n"
                + "    </constraint>\n"
                + "    <variant selector=\"n\">\n"
                + "      <case>\n"
                + "        <value><![CDATA[1]]></value>\n"
                + "        <property name=\"p\" type=\"string\"/>\n"
                + "      </case>\n"
                + "    </variant>\n"
                + "    <filter name=\"q1\" query=\"select 1\"/>\n"
                + "    <filter name=\"q2\">\n"
                + "      <query><![CDATA[select 2]]></query>\n"
                + "    </filter>\n"
                + "    <method name=\"m1\" arguments=\"a:integer\" return-type=\"integer\"/>\n"
                + "    <method name=\"m2\" parameters=\"a:integer\" return-type=\"integer\"/>\n"
                + "  </entity>\n"
                + "  <view name=\"V\">\n"
                + "    <source name=\"e\" type=\"E\">\n"
                + "      <indexExpr><![CDATA[value.n > 0]]></indexExpr>\n"
                + "    </source>\n"
                + "    <id name=\"id\" style=\"S\" source=\"e.id\"/>\n"
                + "    <property name=\"n\">\n"
                + "      <source><![CDATA[e.n]]></source>\n"
                + "    </property>\n"
                + "  </view>";
        Fml fml = new Fml();
        Model model = fml.load(children);
        assertNotNull(fml.messages(), model);
        // Compared as exact text, so the serializer must reproduce each value's form, the
        // attribute order and the two-space indentation exactly as written here.
        assertEquals(Fml.model(children), save(model, fml));
    }

    /** Defaults written in the source are written back; defaults left out stay out. */
    @Test
    public void explicitDefaultsWrittenBack() {
        // A and B, and likewise C and D, set the flags explicitly to opposite values; A.m and F
        // leave them out, and B leaves out persistent.
        String children = "  <entity name=\"A\" persistent=\"false\">\n"
                + "    <property name=\"n\" type=\"integer\" required=\"false\" unique=\"false\"/>\n"
                + "    <property name=\"m\" type=\"integer\"/>\n"
                + "  </entity>\n"
                + "  <entity name=\"B\">\n"
                + "    <property name=\"n\" type=\"integer\" required=\"true\" unique=\"true\"/>\n"
                + "  </entity>\n"
                + "  <entity name=\"C\" persistent=\"true\">\n"
                + "    <id name=\"id\" type=\"long\" generated=\"true\"/>\n"
                + "  </entity>\n"
                + "  <entity name=\"D\" persistent=\"true\">\n"
                + "    <id name=\"id\" type=\"string\" generated=\"false\"/>\n"
                + "  </entity>\n"
                + "  <entity name=\"F\" persistent=\"true\">\n"
                + "    <id name=\"id\" type=\"long\"/>\n"
                + "  </entity>";
        Fml fml = new Fml();
        Model model = fml.load(children);
        assertNotNull(fml.messages(), model);
        // Exact equality proves that explicit true and false values survive and that omitted
        // attributes are not filled in on save.
        assertEquals(Fml.model(children), save(model, fml));
    }

    /**
     * The include elements of the file come back, also one whose file an earlier include already
     * reached; definitions from included files (nested too) stay out.
     */
    @Test
    public void includesWrittenBackAndIncludedDefinitionsLeftOut() throws IOException {
        // inc.fml itself includes inner.fml, so main's second include names a file already reached
        // through the first.
        write("sub/inc.fml", Fml.model("<include file=\"inner.fml\"/><entity name=\"Base\" persistent=\"true\">"
                + "<id name=\"id\" type=\"long\"/></entity><view name=\"BaseView\"><source name=\"b\" type=\"Base\"/>"
                + "<id name=\"id\" source=\"b.id\"/></view><service name=\"Svc\"><function name=\"f\" "
                + "parameters=\"x:integer\" return-type=\"integer\"/></service>"));
        write("sub/inner.fml", Fml.model("<entity name=\"Other\"><property name=\"x\" type=\"integer\"/></entity>"));
        // Top's property types Base and Other are defined only in included files, so resolving
        // main needs both includes.
        String text = Fml.model("  <include file=\"sub/inc.fml\"/>\n"
                + "  <include file=\"sub/inner.fml\"/>\n"
                + "  <entity name=\"Top\">\n"
                + "    <property name=\"b\" type=\"Base\"/>\n"
                + "    <property name=\"o\" type=\"Other\"/>\n"
                + "  </entity>");
        File main = write("main.fml", text);
        Fml fml = new Fml();
        // Loading from a File lets the relative include paths be found next to main.fml.
        Model model = fml.loader.loadModel(main, fml.buildContext);
        assertNotNull(fml.messages(), model);
        String saved = save(model, fml);
        // The saved text must equal the main file exactly: both includes and Top, with none of
        // Base, BaseView, Svc or Other.
        assertEquals(text, saved);

        Fml again = new Fml();
        // main's path is given as the location so that the relative includes in the saved text can
        // be found when reloading from a string.
        Model reloaded = again.loader.loadModel(new StringReader(saved), new LocationImpl(main.getPath()), again.buildContext);
        assertNotNull(again.messages(), reloaded);
        assertEquals(describe(model), describe(reloaded));
    }

    /**
     * Writes UTF-8 text under the temporary folder, first creating missing parent directories such
     * as sub, and returns the file.
     */
    private File write(String path, String text) throws IOException {
        File file = new File(dir.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Only errors raised during the save count; a failing writer becomes an error and false. */
    @Test
    public void saveFailsOnWriteErrorOnly() {
        Fml fml = new Fml();
        Model model = fml.load("<entity name=\"E\"><property name=\"n\" type=\"integer\"/></entity>");
        assertNotNull(fml.messages(), model);
        // An error already in the context before saving must not make saveModel report failure.
        fml.buildContext.error("earlier");
        assertTrue(new FmlModelSerializer().saveModel(model, new StringWriter(), fml.buildContext));

        // Every write or flush throws, as with a full disk; close does nothing.
        Writer failing = new Writer() {
            public void write(char[] c, int off, int len) throws IOException {
                throw new IOException("disk full");
            }
            public void flush() throws IOException {
                throw new IOException("disk full");
            }
            public void close() {
            }
        };
        // Each failed save returns false and adds one error with its own message, for models and
        // for entities alike.
        assertFalse(new FmlModelSerializer().saveModel(model, failing, fml.buildContext));
        assertTrue(fml.messages(), fml.messages().contains("Error writing model XML"));
        assertFalse(new FmlModelSerializer().saveEntity(model.getEntity("E"), failing, fml.buildContext));
        assertTrue(fml.messages(), fml.messages().contains("Error writing entity XML"));
        // The earlier error plus one per failed save gives 1 + 2 = 3.
        assertEquals(3, fml.buildContext.getErrorCount());
    }
}
