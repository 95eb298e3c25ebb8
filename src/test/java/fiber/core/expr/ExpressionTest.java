/*
 * Tests the expression layer: ResolverImpl parses, resolves and types expression strings against a
 * model shared by all tests. That model is loaded once and holds Customer and Order entities and a
 * Pricing service. Helpers run an expression either with no context or in the context of Order.
 * They return either the reported messages, which are then cleared, or the type expression of the
 * result. Expected errors are built with err, which uses the fixed location AT. TermDumper shows
 * how terms were rewritten with casts, filled-in defaults and named arguments.
 */
package fiber.core.expr;

import fiber.core.Fml;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.MethodLambda;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.scope.ResolverImpl;
import fiber.core.impl.term.TermDumper;
import fiber.core.util.Pair;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.StringWriter;
import java.util.Map;

import static org.junit.Assert.*;

/** Expressions parsed, resolved and typed through ResolverImpl over a loaded model, and dumped back. */
public class ExpressionTest {

    private static final Location AT = new LocationImpl("/e.fml", 3, -1);

    private static Model model;

    /**
     * Captures the messages that bc reports; result reads and clears it.
     */
    private final StringWriter out = new StringWriter();
    private final BuildContextImpl bc = new BuildContextImpl(out, 2);
    private final ResolverImpl resolver = new ResolverImpl(model);

    @BeforeClass
    public static void loadModel() {
        Fml fml = new Fml();
        // tax has a default rate of 0.2, which lets the service tests call it with a single
        // argument and expect the default to be filled in.
        model = fml.load("<entity name=\"Customer\" persistent=\"true\"><id name=\"id\" type=\"long\"/>"
                + "<property name=\"name\" type=\"string\"/>"
                + "<property name=\"orders\" type=\"Order[]\" mappedBy=\"customer\"/></entity>"
                + "<entity name=\"Order\" persistent=\"true\"><id name=\"id\" type=\"long\"/>"
                + "<property name=\"customer\" type=\"Customer\"/><property name=\"quantity\" type=\"integer\"/>"
                + "<property name=\"price\" type=\"double\"/><property name=\"placed\" type=\"date\"/></entity>"
                + "<service name=\"Pricing\"><function name=\"tax\" parameters=\"amount:double, rate:double = 0.2\""
                + " return-type=\"double\"/></service>");
        // The message text becomes the assertion message if loading returned null.
        assertNotNull(fml.messages(), model);
    }

    /**
     * Builds without a type context, so bare property names and this do not resolve.
     */
    private Term build(String expr) {
        return resolver.buildTerm(expr, AT, bc);
    }

    /**
     * Builds with Order as the context, so names such as quantity and price resolve to its
     * properties.
     */
    private Term buildIn(String expr) {
        return resolver.buildEntityTerm(expr, AT, model.getEntity("Order"), bc);
    }

    /** The messages reported so far (then cleared), or the type expression of the term. */
    private String result(Object term) {
        // Messages win over the type: a failing expression yields its error text even when a term
        // was returned.
        String messages = out.toString().trim();
        // Clearing the buffer makes each call report only the messages since the previous call.
        out.getBuffer().setLength(0);
        // A null term with no messages yields "null"; the argument may be a Term or a Type, and
        // the type expression is taken from either.
        return !messages.isEmpty() ? messages : term == null ? "null"
                : term instanceof Term ? ((Term) term).getType().getExpression() : ((Type) term).getExpression();
    }

    private String typeOf(String expr) {
        return result(build(expr));
    }

    private String typeIn(String expr) {
        return result(buildIn(expr));
    }

    private String typeExpr(String expr) {
        return result(resolver.resolveTypeExpression(expr, AT, bc));
    }

    private static String err(String message) {
        return "ERROR /e.fml:3: " + message;
    }

    @Test
    public void buildsValueExpression() {
        // parseTerm only parses, so the term is untyped until calculateType runs; calculateType
        // returns true when typing succeeded.
        Term parsed = resolver.parseTerm("1 + 2", AT, bc);
        assertFalse(parsed.isTyped());
        assertTrue(parsed.calculateType(resolver, bc));
        assertEquals("integer", result(parsed));
        // tax returns double and is compared with an integer, which still types as boolean.
        assertEquals("boolean", typeOf("Pricing.tax(2.5) > 1"));
        assertEquals("double", typeIn("quantity * price"));
    }

    @Test
    public void resolvesTypeExpression() {
        Type type = resolver.resolveTypeExpression("Order[]", AT, bc);
        // The element type is the model's own Order entity instance, not a copy.
        assertSame(model.getEntity("Order"), ((CollectionType) type).getElementType());
        assertEquals("Order[]", result(type));
    }

    @Test
    public void parsesParameterDeclarations() {
        // The map keeps declaration order, a before b; a has no default, so its right side is
        // null.
        Map<String, Pair<Type, Term>> params = resolver.parseParameterDeclarations(
                "a:integer, b:string = \"xy\"", AT, bc);
        assertEquals("[a, b]", params.keySet().toString());
        assertEquals("integer", params.get("a").left.getExpression());
        assertNull(params.get("a").right);
        assertEquals("string", params.get("b").left.getExpression());
        // The default "xy" is dumped with single quotes.
        assertEquals("'xy'", TermDumper.dump(params.get("b").right));
        assertEquals("", out.toString());
    }

    @Test
    public void dumpsTerm() {
        // The missing rate is filled with its default 0.2, and case value 2 is cast to double to
        // match tax's return type.
        assertEquals("quantity ? [1: tax(amount=price, rate=0.2), (double)2]",
                TermDumper.dump(buildIn("quantity ? [1: Pricing.tax(amount = price), 2]")));
        // The lambda's return type is inferred and shown after ::, and || is dumped as or.
        assertEquals("({p:integer :: integer|p + quantity}(1) > 0) or !missing(customer.name)",
                TermDumper.dump(buildIn("{p:integer | p + quantity}(1) > 0 || !missing(customer.name)")));
        assertEquals("-([1, 2][0] * 3)", TermDumper.dump(resolver.parseTerm("-([1, 2][0] * 3)", AT, bc)));
    }

    @Test
    public void literals() {
        assertEquals("integer", typeOf("1"));
        assertEquals("long", typeOf("1L"));
        // An integer literal too large for integer is typed long without a suffix.
        assertEquals("long", typeOf("99999999999"));
        assertEquals("float", typeOf("1.5f"));
        assertEquals("double", typeOf("2.5e3"));
        assertEquals("string", typeOf("\"ab\""));
        assertEquals("char", typeOf("'x'"));
        assertEquals("boolean", typeOf("true"));
        assertEquals("a\"b\t", ((StringLiteral) build("\"a\\\"b\\t\"")).getValue());
        // Twenty digits exceed even the long range, so the literal is rejected.
        assertEquals(err("\"99999999999999999999\" is not a representable integer constant"),
                typeOf("99999999999999999999"));
    }

    @Test
    public void arithmeticCoercesToCommonType() {
        // Mixed operands widen to the wider type: integer with long gives long, long with float
        // gives float.
        assertEquals("long", typeOf("1 + 2L"));
        assertEquals("float", typeOf("2L * 2.5f"));
        assertEquals("double", typeOf("7 % 1.5"));
        // The dump shows the implicit widening as an explicit cast on the integer operand.
        assertEquals("(double)1 / 2.5", TermDumper.dump(build("1 / 2.5")));
        assertEquals("float", typeOf("-1.5f"));
        // A string plus a char gives a string, whereas a string plus an integer is rejected.
        assertEquals("string", typeOf("\"ab\" + 'c'"));
        assertEquals(err("operands have incompatible types: \"string\", \"integer\""), typeOf("\"ab\" + 1"));
        assertEquals(err("operand of unary minus must be numeric, not \"boolean\""), typeOf("-true"));
    }

    @Test
    public void dateArithmetic() {
        assertEquals("date", typeIn("placed + 1"));
        assertEquals("date", typeIn("placed - quantity"));
        // Date addition accepts the integer on either side, but two dates cannot be added.
        assertEquals("date", typeOf("1 + now()"));
        assertEquals(err("right argument type is incompatible with date addition: date"), typeOf("now() + now()"));
        // Subtracting an integer from a date works, but a long on the right side is rejected.
        assertEquals(err("right argument type is incompatible with date subtraction: long"), typeIn("placed - 1L"));
    }

    @Test
    public void comparisonEqualityAndLogic() {
        assertEquals("boolean", typeOf("1 < 2L"));
        assertEquals("boolean", typeOf("\"ab\" >= \"cd\""));
        // Equality accepts numeric operands of different types, here double and integer.
        assertEquals("boolean", typeIn("price == quantity"));
        assertEquals("boolean", typeOf("true && !false || 1 != 2"));
        // Booleans support equality but not ordering.
        assertEquals(err("operands of an ordering comparison must have an ordered type, not \"boolean\""),
                typeOf("true < false"));
        assertEquals(err("operands have incompatible types: \"integer\", \"string\""), typeOf("1 == \"ab\""));
        // ! needs a boolean, and an integer is not coerced to one.
        assertEquals(err("operand \"1\" of type \"integer\" cannot be coerced to type \"boolean\""), typeOf("!1"));
    }

    @Test
    public void ternaryAndSwitch() {
        assertEquals("double", typeOf("true ? 1 : 2.5"));
        // The switch result combines the char 'a' with the string "bc" into string.
        assertEquals("string", typeOf("2 ? [1: 'a', \"bc\"]"));
        // Without a default the boolean switch is accepted because true and false cover every
        // selector value; the switch with only case 1 below is rejected.
        assertEquals("integer", typeOf("true ? [true: 1, false: 2]"));
        assertEquals(err("operand \"1\" of type \"integer\" cannot be coerced to type \"boolean\""),
                typeOf("1 ? 2 : 3"));
        assertEquals(err("branches of a conditional expression have incompatible types: \"integer\", \"string\""),
                typeOf("true ? 1 : \"ab\""));
        // Case values must be constants, so the property quantity is rejected.
        assertEquals(err("switch case selector \"quantity\" is not constant"), typeIn("1 ? [quantity: 'a', 'b']"));
        assertEquals(err("could not resolve name \"x\""), typeOf("1 ? [x: 'a', 'b']"));
        // A string case value cannot match an integer selector.
        assertEquals(err("switch case value \"'ab'\" of type \"string\" is incompatible with selector type \"integer\""),
                typeOf("2 ? [\"ab\": 'a', 'b']"));
        assertEquals(err("duplicate switch case value \"1\""), typeOf("2 ? [1: 'a', 1: 'b', 'c']"));
        assertEquals(err("switch term without a default must have a case for every selector value"),
                typeOf("2 ? [1: 'a']"));
    }

    @Test
    public void collectionsAndIndex() {
        // Element types are unified, so integer and double make a double collection.
        assertEquals("double[]", typeOf("[1, 2.5]"));
        // The outer index 1 selects [2, 3], and the inner index 0 selects the integer 2.
        assertEquals("integer", typeOf("[[1], [2, 3]][1][0]"));
        assertEquals(err("collection elements have incompatible types: \"integer\", \"string\""),
                typeOf("[1, \"ab\"]"));
        assertEquals(err("index lookup on \"1\", a value of non-collection type \"integer\""), typeOf("1[0]"));
        // The index must be integer, and a long index is not narrowed to it.
        assertEquals(err("operand \"1\" of type \"long\" cannot be coerced to type \"integer\""), typeOf("[1][1L]"));
        assertEquals(err("could not resolve name \"x\""), typeOf("[1, x]"));
    }

    @Test
    public void thisAndPropertyPaths() {
        assertEquals("Order", typeIn("this"));
        Term path = buildIn("customer.name");
        // A dotted path from a name in context is built as a late-bound reference and typed when
        // resolved.
        assertTrue(path instanceof LateBoundDotReference);
        assertEquals("string", result(path));
        assertEquals("double", typeIn("this.customer.orders[0].price"));
        // A path through the collection orders maps price over its elements, giving double[].
        assertEquals("double[]", typeIn("customer.orders.price"));
        assertEquals(err("unable to resolve name \"foo\" in the context of type \"Customer\""), typeIn("customer.foo"));
        assertEquals(err("reference \"foo\" on a value of non-structured type \"integer\""), typeIn("quantity.foo"));
        // Built through the term factory, which skips the parser's own checks; calculateType is
        // the step that rejects a property reference on an integer.
        Term onInteger = model.getTermFactory().newPropertyReference(AT, build("1"), model.getEntity("Order").getProperty("price"));
        assertFalse(onInteger.calculateType(resolver, bc));
        // result(null) just returns the message that calculateType reported.
        assertEquals(err("property reference \"price\" on a value of non-structured type \"integer\""), result(null));
        // orders belongs to Customer, not to Order.
        assertEquals(err("could not resolve name \"orders\" in the context of type \"Order\""), typeIn("orders"));
        assertEquals(err("cannot resolve this outside type context"), typeOf("this"));
    }

    @Test
    public void namedArguments() {
        // Named arguments are dumped in the order written, and amount is cast from integer to
        // double.
        assertEquals("tax(rate=0.1, amount=(double)2)", TermDumper.dump(build("Pricing.tax(rate = 0.1, amount = 2)")));
        assertEquals(err("unknown argument \"foo\" in invocation of \"tax\""),
                typeOf("Pricing.tax(amount = 1.0, foo = 2)"));
        assertEquals(err("duplicate argument name \"amount\" in invocation"),
                typeOf("Pricing.tax(amount = 1.0, amount = 2.0)"));
        assertEquals(err("missing argument \"amount\" in call to function/method \"tax\""),
                typeOf("Pricing.tax(rate = 0.1)"));
    }

    @Test
    public void lambdas() {
        // The type of a lambda lists its parameters, then :: and the return type.
        assertEquals("a:integer, b:integer :: integer", typeOf("{a:integer, b:integer :: integer | a + b}"));
        // A lambda with no parameters has only a return type.
        assertEquals(":: integer", typeOf("{| 42}"));
        // The default value of a lets the lambda be called with no arguments.
        assertEquals("integer", typeOf("{a:integer = 1 | a * 2}()"));
        // A lambda built in Order's context, whose body reads the property price, becomes a
        // MethodLambda.
        assertTrue(buildIn("{p:double | p * price}") instanceof MethodLambda);
        assertEquals(err("calculated type of body expression \"integer\" is incompatible with declared function"
                + " return type \"string\""), typeOf("{a:integer :: string | a}"));
    }

    @Test
    public void builtinFunctions() {
        assertEquals("integer", typeOf("abs(-3)"));
        assertEquals("double", typeOf("Builtin.abs(2.5)"));
        assertEquals("long", typeOf("max(1, 2L)"));
        // collectionMax takes the element type of its collection, here float.
        assertEquals("float", typeOf("collectionMax([1.5f])"));
        assertEquals("boolean", typeOf("contains([1], 2)"));
        // Six arguments are given and seven are dumped; the last is filled with 0.
        assertEquals("createDate(2020, 1, 2, 0, 0, 0, 0)", TermDumper.dump(build("createDate(2020, 1, 2, 0, 0, 0)")));
        // Naming a built-in function without calling it yields its function type.
        assertEquals("string:string :: string", typeOf("Builtin.upper"));
        // Parameter types such as @numeric and @any appear in mismatch messages by name.
        assertEquals(err("type mismatch in invocation of \"abs\", parameter \"number\": argument type \"string\""
                + " incompatible with parameter type \"@numeric\""), typeOf("abs(\"ab\")"));
        assertEquals(err("type mismatch in invocation of \"contains\", parameter \"item\": argument type \"string\""
                + " incompatible with parameter type \"@any\""), typeOf("contains([1], \"ab\")"));
        assertEquals(err("too many arguments in call to function/method \"upper\""), typeOf("upper(\"a\", \"b\")"));
        assertEquals(err("could not resolve name \"foo\" in the context of service \"Builtin\""),
                typeOf("Builtin.foo()"));
    }

    @Test
    public void missingBecomesIsMissingTerm() {
        // Every accepted form becomes an IsMissingTerm: the plain call, the Builtin-qualified call
        // and the named argument property.
        assertTrue(buildIn("missing(quantity)") instanceof IsMissingTerm);
        assertTrue(buildIn("Builtin.missing(customer.name)") instanceof IsMissingTerm);
        assertTrue(buildIn("missing(property = quantity)") instanceof IsMissingTerm);
        assertEquals(err("invalid argument \"quantity + 1\" to missing(): must be a reference"),
                typeIn("missing(quantity + 1)"));
        // startsWith, because further messages may follow this one.
        assertTrue(typeIn("missing(quantity, price)")
                .startsWith(err("invalid call to missing(): must have single reference argument")));
        assertTrue(typeIn("missing(price = 1)").startsWith(err("invalid call to missing(): incorrect argument name")));
    }

    @Test
    public void serviceFunctions() {
        // Called by position, the omitted rate is appended as 0.2.
        assertEquals("tax(1.5, 0.2)", TermDumper.dump(build("Pricing.tax(1.5)")));
        // The default rate is part of the function type's text.
        assertEquals("amount:double, rate:double=0.2 :: double", typeOf("Pricing.tax"));
        assertEquals(err("could not resolve name \"foo\" in the context of service \"Pricing\""),
                typeOf("Pricing.foo(1)"));
        assertEquals(err("type mismatch in invocation of \"tax\", parameter \"amount\": argument type \"string\""
                + " incompatible with parameter type \"double\""), typeOf("Pricing.tax(\"ab\")"));
        assertEquals(err("missing argument \"amount\" in call to function/method \"tax\""), typeOf("Pricing.tax()"));
    }

    @Test
    public void syntaxAndNameErrors() {
        // A syntax error yields a null term; the message comes from result(null).
        assertNull(build("1 +\n (2 *)"));
        assertEquals("ERROR /e.fml:4: error parsing expression \" 1 +\n (2 *)\", token \")\":  expecting: '(', '{',"
                + " '[', '!', '-', 'this', boolean literal, integer literal, float literal, string literal, id",
                result(null));
        assertEquals(err("error parsing expression \" 1 + 2,\", token \",\":  expecting: end of expression"),
                typeOf("1 + 2,"));
        // & alone is not a token, so lexing fails before parsing.
        assertEquals(err("lexical error while parsing expression \" a & b\":  Unknown token: &"), typeOf("a & b"));
        assertEquals(err("could not resolve name \"x\""), typeOf("x + 1"));
    }

    @Test
    public void typeExpressions() {
        assertEquals("integer", typeExpr("integer"));
        // An array size is kept in the type expression.
        assertEquals("string[5]", typeExpr("string[5]"));
        assertEquals("Order[][]", typeExpr("Order[][]"));
        // A name starting with @ resolves to a type variable.
        assertTrue(resolver.resolveTypeExpression("@T", AT, bc).isVariable());
        // The leading newline moves the reported line to 4.
        assertEquals("ERROR /e.fml:4: type \"Foo\" is undefined", typeExpr("\nFoo[]"));
        assertEquals(err("error parsing type expression \"@TYPE integer[\", token \"\":  expecting: ']', integer literal"),
                typeExpr("integer["));
    }

    @Test
    public void parameterDeclarationErrors() {
        // An empty declaration list yields an empty map, not null.
        assertEquals("{}", String.valueOf(resolver.parseParameterDeclarations("", AT, bc)));
        // A duplicate name makes the whole parse return null and report the duplicates.
        assertNull(resolver.parseParameterDeclarations("a:integer, b:long, a:string", AT, bc));
        assertEquals(err("duplicate parameter names found in method or function: [a]"), result(null));
        assertNull(resolver.parseParameterDeclarations("a:Foo", AT, bc));
        assertEquals(err("type \"Foo\" is undefined"), result(null));
        assertNull(resolver.parseParameterDeclarations("a, b", AT, bc));
        assertEquals(err("error parsing parameter declarations \"@PARAMS a, b\", token \",\":  expecting: ':'"),
                result(null));
    }
}
