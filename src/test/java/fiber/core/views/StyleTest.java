/*
 * Loads small FML models through Fml and checks how styles come out: a top-level style keeps its
 * raw aspect text, while each property gets a resolved copy, typed in that property, that merges
 * inherited aspects and validations. The two helpers render a term as its dumped text plus its
 * type expression, so a whole validation list compares as one string. Each test builds a fresh Fml
 * because messages() reports what that instance collected. The error tests expect load to return
 * null and compare the full message text, positions included.
 */
package fiber.core.views;

import fiber.core.Fml;
import fiber.core.api.Model;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.Term;
import fiber.core.impl.term.TermDumper;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** Top-level and property styles: extends, messages, masks, validations and their errors. */
public class StyleTest {

    /**
     * Renders a term as dump:type, so the literal 'Amount' typed as string gives 'Amount':string
     * and one assertion checks the text and the typing together.
     */
    private static String typed(Term term) {
        return TermDumper.dump(term) + ":" + term.getType().getExpression();
    }

    /**
     * Collects the typed form of each validation term in the order getValidations() iterates, so
     * toString gives a bracketed list such as [quantity <= 99:boolean].
     */
    private static List<String> validations(Style style) {
        List<String> result = new ArrayList<String>();
        for (Validation validation : style.getValidations()) {
            result.add(typed(validation.getValidationTerm()));
        }
        return result;
    }

    @Test
    public void stylesResolveOnProperties() {
        Fml fml = new Fml();
        // Base supplies a label message, an edit mask and a non-negative validation. Money extends
        // Base, replaces label, and adds a display mask and a validation that calls the Rules
        // service. The quantity property carries an anonymous nested style instead of a named one.
        Model model = fml.load(
                "<service name=\"Rules\"><function name=\"ok\" parameters=\"x:double\" return-type=\"boolean\"/></service>\n"
                + "<style name=\"Base\">\n"
                + "  <message name=\"label\" key=\"'base.label'\"/>\n"
                + "  <edit-mask mask=\"'##0'\"/>\n"
                + "  <validation expr=\"value >= 0\" text=\"'negative'\"/>\n"
                + "</style>\n"
                + "<style name=\"Money\" extends=\"Base\">\n"
                + "  <message name=\"label\" bundle=\"'shop'\" text=\"'Amount'\" tokens=\"price\"/>\n"
                + "  <display-mask mask=\"'#,##0.00'\"/>\n"
                + "  <validation expr=\"Rules.ok(value)\" key=\"'too.big'\"/>\n"
                + "</style>\n"
                + "<entity name=\"Order\">\n"
                + "  <property name=\"price\" type=\"double\" style=\"Money\"/>\n"
                + "  <property name=\"quantity\" type=\"integer\">\n"
                + "    <style><message name=\"hint\" text=\"'how many'\"/><validation expr=\"value &lt;= 99\"/></style>\n"
                + "  </property>\n"
                + "</entity>");
        // The messages string doubles as the failure text, so a null model shows what was
        // reported; the empty string below also rules out warnings.
        assertNotNull(fml.messages(), model);
        assertEquals("", fml.messages());

        // the top-level style keeps its own children and the raw text; its terms are left to the copies
        Style money = model.getStyle("Money");
        assertTrue(money.isResolved() && money.isTopLevel());
        // Money has three children, its label, display mask and validation; the aspects it
        // inherits from Base are not counted here.
        assertEquals(3, money.getChildList().size());
        assertEquals("'Amount'", money.getMessageAspect("label").getText());
        // Text terms are built only on the per-property copies, so the top-level aspect still
        // holds a null term.
        assertNull(money.getMessageAspect("label").getTextTerm());

        // the property copy inherits from Base what Money does not override (a message as a whole)
        // and is typed in the property
        Style style = model.getEntity("Order").getProperty("price").getStyle();
        assertFalse(style.isTopLevel());
        assertTrue(style.isResolved());
        LocalizeableStyleMessage label = style.getMessageAspect("label");
        assertEquals("'Amount':string", typed(label.getTextTerm()));
        // The tokens expression price resolves against the owning entity to its double property.
        assertEquals("price:double", typed(label.getTokensTerm()));
        assertEquals("'shop':string", typed(label.getBundleTerm()));
        // Money's label has no key, and Base's label with key 'base.label' is replaced as a whole,
        // so that key is not merged in.
        assertNull(label.getKeyTerm());
        // Money declares no edit mask, so this one comes from Base.
        assertEquals("'##0':string", typed(style.getEditMask().getMaskTerm()));
        assertEquals("'#,##0.00':string", typed(style.getDisplayMask().getMaskTerm()));
        // Each value becomes the property name, and the integer literal 0 is cast to double to
        // match price; Money's own validation is listed before the inherited one.
        assertEquals("[ok(price):boolean, price >= (double)0:boolean]", validations(style).toString());
        // The first validation is Money's Rules.ok call, which carries the key and depends on the
        // Rules service.
        Validation ok = style.getValidations().iterator().next();
        assertEquals("'too.big':string", typed(ok.getKeyTerm()));
        assertEquals("[" + model.getService("Rules") + "]", ok.getServiceDependencies().toString());

        Style nested = model.getEntity("Order").getProperty("quantity").getStyle();
        assertEquals("'how many':string", typed(nested.getMessageAspect("hint").getTextTerm()));
        // In the nested style value becomes quantity and 99 stays an integer, so no cast appears.
        assertEquals("[quantity <= 99:boolean]", validations(nested).toString());
    }

    @Test
    public void loaderRejectsEmptyStylesAndRepeatedMasks() {
        Fml fml = new Fml();
        // Three faults are loaded together: a style with no aspects, a second edit-mask, and a
        // message named display-mask that clashes with a display-mask aspect.
        assertNull(fml.load("<style name=\"Empty\"/>\n"
                + "<style name=\"Twice\"><edit-mask mask=\"'0'\"/>\n<edit-mask mask=\"'00'\"/></style>\n"
                + "<style name=\"Clash\"><message name=\"display-mask\" text=\"'x'\"/>\n<display-mask mask=\"'0'\"/></style>"));
        // Positions count the first loaded line as 2, so Empty, on the first line of the string,
        // is reported there.
        assertEquals("ERROR /models/test.fml:2:22: A style must contain at least one aspect\n"
                + "ERROR /models/test.fml:4:25: too many values specified for \"edit-mask\"\n"
                + "ERROR /models/test.fml:6:27: too many values specified for \"display-mask\"\n", fml.messages());
    }

    @Test
    public void extendsMustNameAnotherStyle() {
        Fml fml = new Fml();
        // A parent name that matches no style and a style naming itself as parent are both
        // rejected.
        assertNull(fml.load("<style name=\"Orphan\" extends=\"Missing\"><message name=\"label\" text=\"'x'\"/></style>\n"
                + "<style name=\"Loop\" extends=\"Loop\"><message name=\"label\" text=\"'x'\"/></style>"));
        assertEquals("ERROR /models/test.fml:2:40: \"Missing\" is not a valid style\n"
                + "ERROR /models/test.fml:3:35: style \"Loop\" extends itself\n", fml.messages());
    }

    @Test
    public void validationsAreBooleanAndSeeOnlyTheirProperty() {
        Fml fml = new Fml();
        // value + 1 is an integer sum, not a boolean.
        assertNull(fml.load("<entity name=\"Order\"><property name=\"quantity\" type=\"integer\">\n"
                + "<style><validation expr=\"value + 1\"/></style></property></entity>"));
        // The reported expression already has value replaced by quantity.
        assertEquals("ERROR /models/test.fml:3:38: validation expressions must be of boolean type - \"quantity + 1\"\n",
                fml.messages());

        // "value" is the validated property; the owner's other properties are out of scope
        fml = new Fml();
        assertNull(fml.load("<entity name=\"Order\"><property name=\"quantity\" type=\"integer\"/>\n"
                + "<property name=\"limit\" type=\"integer\"><style><validation expr=\"value > quantity\"/></style></property>\n"
                + "</entity>"));
        assertEquals("ERROR /models/test.fml:3:83: could not resolve name \"quantity\"\n", fml.messages());
    }
}
