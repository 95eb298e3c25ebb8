/*
 * Loads models that declare services and checks the resolved function signatures, how property
 * expressions calling them are rewritten, and the exact error messages for bad declarations and
 * calls. Each case uses a fresh Fml. Failing loads return null, and their message text is compared
 * either in full or by substring.
 */
package fiber.core.views;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.impl.term.TermDumper;
import org.junit.Test;

import static org.junit.Assert.*;

/** Services declared in a model: functions, parameters, defaults, return types and calls to them. */
public class ServiceTest {

    /**
     * Renders a derived property as its dumped value term, a colon and its type expression, e.g.
     * 'now():date' for the when property.
     */
    private static String call(Entity entity, String property) {
        DerivedProperty derived = (DerivedProperty) entity.getProperty(property);
        return TermDumper.dump(derived.getValueTerm()) + ":" + derived.getType().getExpression();
    }

    @Test
    public void serviceFunctionsResolveAndAreCallable() {
        Fml fml = new Fml();
        // tax declares its parameters in attribute form and label in child elements; both forms
        // carry a default value.
        Model model = fml.load("<service name=\"Pricing\">\n"
                + "  <function name=\"tax\" parameters=\"amount:double, rate:double = 0.2\" return-type=\"double\"/>\n"
                + "  <function name=\"label\">\n"
                + "    <parameter name=\"code\" type=\"integer\"/>\n"
                + "    <parameter name=\"prefix\" type=\"string\" default=\"'#'\"/>\n"
                + "    <return-type type=\"string\"/>\n"
                + "  </function>\n"
                + "  <function name=\"now\" return-type=\"date\"/>\n"
                + "</service>\n"
                + "<entity name=\"Order\">\n"
                + "  <property name=\"price\" type=\"double\"/>\n"
                + "  <property name=\"gross\" expr=\"price + Pricing.tax(price)\"/>\n"
                + "  <property name=\"net\" expr=\"Pricing.tax(price, 1)\"/>\n"
                + "  <property name=\"code\" expr=\"Pricing.label(3)\"/>\n"
                + "  <property name=\"when\" expr=\"Pricing.now()\"/>\n"
                + "</entity>");
        assertNotNull(fml.messages(), model);
        // An empty message text means the load reported nothing at all.
        assertEquals("", fml.messages());

        Service pricing = model.getService("Pricing");
        assertTrue(pricing.isResolved());
        Function tax = pricing.getFunction("tax");
        // A function type expression lists the parameters, with any default after '=', then ' :: '
        // and the return type; now has no parameters, which gives ':: date'.
        assertEquals("amount:double, rate:double=0.2 :: double", tax.getType().getExpression());
        // Declared only by its signature, with no body.
        assertTrue(tax.isPrototype());
        assertNull(tax.getBody());
        // The default '#' is shown cast to string, since that literal alone types as char (compare
        // the char error in the next test).
        assertEquals("code:integer, prefix:string=(string)'#' :: string", pricing.getFunction("label").getType().getExpression());
        assertEquals(":: date", pricing.getFunction("now").getType().getExpression());

        // calls fill in the defaults and coerce the arguments
        Entity order = model.getEntity("Order");
        // The one-argument call gets the default 0.2 appended. In net the integer 1 is cast to
        // double to match rate, and label's default is appended with its cast.
        assertEquals("price + tax(price, 0.2):double", call(order, "gross"));
        assertEquals("tax(price, (double)1):double", call(order, "net"));
        assertEquals("label(3, (string)'#'):string", call(order, "code"));
        assertEquals("now():date", call(order, "when"));
    }

    @Test
    public void loaderChecksFunctionDeclarations() {
        Fml fml = new Fml();
        assertNull(fml.load("<service name=\"Pricing\">\n"
                + "<function name=\"none\" parameters=\"a:double\"/>\n"
                + "<function name=\"both\" parameters=\"a:double\" arguments=\"a:double\" return-type=\"double\"/>\n"
                + "<function name=\"mixed\" parameters=\"a:double\" return-type=\"double\"><parameter name=\"b\" type=\"double\"/></function>\n"
                + "</service>"));
        String messages = fml.messages();
        assertTrue(messages, messages.contains(":3:46: Function \"none\" must specify return type"));
        assertTrue(messages, messages.contains(":4:88: Function \"both\" must not specify both "));
        assertTrue(messages, messages.contains(":5:102: Function \"mixed\" must not specify parameters with attribute and child tags"));
        // Exactly these three messages, one per line.
        assertEquals(messages, 3, messages.split("\n").length);
    }

    @Test
    public void resolveReportsBadDeclarationsAndCalls() {
        Fml fml = new Fml();
        // Service names must start with a capital letter.
        assertNull(fml.load("<service name=\"pricing\"><function name=\"f\" return-type=\"double\"/></service>"));
        assertEquals("ERROR /models/test.fml:2:25: \"pricing\" is not a valid service name, it must begin with a capital "
                + "letter and contain only letters, numbers or underscores\n", fml.messages());

        fml = new Fml();
        // tax is declared twice with different parameter types, and twice uses one parameter name
        // two times.
        assertNull(fml.load("<service name=\"Pricing\">\n"
                + "<function name=\"tax\" parameters=\"amount:double\" return-type=\"double\"/>\n"
                + "<function name=\"tax\" parameters=\"amount:integer\" return-type=\"double\"/>\n"
                + "<function name=\"twice\" parameters=\"x:double, x:integer\" return-type=\"double\"/>\n"
                + "</service>"));
        // Both problems are reported in one load: the duplicate parameter message comes first, and
        // the duplicate function message points back to the first tax declaration.
        assertEquals("ERROR /models/test.fml:5:79: duplicate parameter names found in method or function: [x]\n"
                + "ERROR /models/test.fml:4:72: function \"tax\" already defined at /models/test.fml:3:71\n", fml.messages());

        fml = new Fml();
        // 'x' is a char argument for a double parameter, and the empty call leaves amount, which
        // has no default, without a value.
        assertNull(fml.load("<service name=\"Pricing\"><function name=\"tax\" parameters=\"amount:double\" return-type=\"double\"/></service>\n"
                + "<entity name=\"Order\">\n"
                + "<property name=\"a\" expr=\"Pricing.tax('x')\"/>\n"
                + "<property name=\"b\" expr=\"Pricing.tax()\"/>\n"
                + "</entity>"));
        // Errors in expressions carry only a line number, with no column.
        assertEquals("ERROR /models/test.fml:4: type mismatch in invocation of \"tax\", parameter \"amount\": "
                + "argument type \"char\" incompatible with parameter type \"double\"\n"
                + "ERROR /models/test.fml:5: missing argument \"amount\" in call to function/method \"tax\"\n", fml.messages());

        fml = new Fml();
        assertNull(fml.load("<service name=\"Pricing\"><function name=\"tax\" parameters=\"amount:double\" return-type=\"double\"/></service>\n"
                + "<entity name=\"Order\">\n"
                + "<property name=\"c\" expr=\"Pricing.fee(1)\"/>\n"
                + "</entity>"));
        // An unknown function name is reported against the service it was looked up in.
        assertEquals("ERROR /models/test.fml:4: could not resolve name \"fee\" in the context of service \"Pricing\"\n", fml.messages());
    }
}
