/*
 * Holds a style message that carries an optional boolean validation expression, and moves it
 * through build states. buildStructure marks the structure built, and parseTerms parses the
 * inherited message terms. parseExpressionTerm parses the expression text into validationTerm.
 * typeTerms types everything and rejects non-boolean expressions, and checkGuards gathers the
 * services the expression uses. Assertions make typeTerms require parsed terms and checkGuards
 * require typed terms. Both service getters throw until checkGuards has run. Equality depends on
 * the build state, while unresolvedEquals compares only the literal fields.
 */
package fiber.core.impl.style;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.style.Validation;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.type.Type;
import fiber.core.impl.term.ServiceInvocationCollector;
import fiber.core.impl.term.ServiceReferenceCollector;
import fiber.core.impl.term.TermDumper;
import fiber.core.impl.type.base.BooleanTypeImpl;
import fiber.core.util.EqualityUtil;

import java.util.Collection;

public class ValidationImpl
        extends LocalizeableStyleMessageImpl
        implements Validation {

    public static final String AdobePatentID_B1085 = "AdobePatentID=\"B1085\"";
    public static final String VALUE_TOKEN = "value";

    /**
     * Raw expression text, fixed at construction; when null, no term is parsed, typed or scanned
     * for services.
     */
    protected final String validationExpression;
    protected Term validationTerm; // set by parseExpressionTerm or setValidationExpression
    /**
     * Both collections stay null until checkGuards runs with a non-null validationTerm, so a
     * validation without an expression yields null from the getters.
     */
    protected Collection<Service> serviceDependencies = null;
    protected Collection<Invocation> serviceInvocations = null;

    public ValidationImpl(Location loc,
                          String bundle,
                          String key,
                          String text,
                          String tokens,
                          String validationExpr
    ) {
        super(loc, null, bundle, key, text, tokens);
        this.validationExpression = validationExpr;
    }

    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator visitor) {
        return visitor.visitValidation(this);
    }

    public String getValidationExpression() {
        return validationExpression;
    }

    public Term getValidationTerm() {
        return validationTerm;
    }

    public boolean isValidation() {
        return true;
    }

    public boolean isMessage() {
        return false;
    }

    /**
     * The copy gets the literal fields, the build state and the same annotations object (a shared
     * reference, not a duplicate); validationTerm and the collected services are not carried over.
     */
    public Validation copyStructure() {

        ValidationImpl validation = new ValidationImpl(this.location, this.bundle, this.key, this.text, this.tokens,
                this.validationExpression);
        validation.buildState = this.buildState;
        validation.annotations = this.annotations;

        return validation;
    }

    /**
     * Installs a term directly without parsing; validationExpression keeps its old text, so equals
     * and hashCode are unaffected.
     */
    public void setValidationExpression(Term validationExpr) {
        this.validationTerm = validationExpr;
    }

    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {

        // The push/pop pair counts only errors reported while the inherited message terms are
        // parsed.
        buildContext.pushErrorCount();

        // this will parse out the parameter terms
        super.parseTerms(resolver, buildContext);

        // only advance to the terms-parsed state if parsing was successful
        if (buildContext.popErrorCount() == 0) {
            buildState = BUILD_STATE_PARSED;
        } else {
            // Any parse error drops the state back to STRUCTURED instead of advancing it.
            buildState = BUILD_STATE_STRUCTURED;
        }

        return termsParsed();
    }

    /**
     * Parses the validation expression, if any, into the validation term.
     *
     * @param resolver     resolver used to parse the expression
     * @param buildContext context receiving parse errors
     * @return boolean indicating if successful
     */
    public boolean parseExpressionTerm(Resolver resolver,
                                BuildContext buildContext) {
        buildContext.pushErrorCount();
        
        // With no expression nothing is parsed and no error is counted, so the result is true; the
        // build state is never changed here.
        if (validationExpression != null) {
            validationTerm = resolver.parseTerm(validationExpression,
                    this.location,
                    buildContext);
        }
        return buildContext.popErrorCount() == 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        ValidationImpl vImpl = (ValidationImpl) obj;

        // Build state is compared first, so instances at different stages are never equal even
        // with identical text.
        if (buildState != vImpl.buildState) {
            return false;
        }
        if (!EqualityUtil.areEquivalent(validationExpression, vImpl.validationExpression)) {
            return false;
        }

        // Once parsed, the parsed message terms are compared instead of the raw strings;
        // validationTerm itself is never compared, only the expression text.
        if (termsParsed()) {
            // term equality
            if (!EqualityUtil.areEquivalent(bundleTerm, vImpl.bundleTerm)) {
                return false;
            }
            if (!EqualityUtil.areEquivalent(textTerm, vImpl.textTerm)) {
                return false;
            }
            if (!EqualityUtil.areEquivalent(tokensTerm, vImpl.tokensTerm)) {
                return false;
            }
            if (!EqualityUtil.areEquivalent(keyTerm, vImpl.keyTerm)) {
                return false;
            }
        } else {
            // literal equality
            if (!EqualityUtil.areEquivalent(bundle, vImpl.bundle)) {
                return false;
            }
            if (!EqualityUtil.areEquivalent(text, vImpl.text)) {
                return false;
            }
            if (!EqualityUtil.areEquivalent(tokens, vImpl.tokens)) {
                return false;
            }
            if (!EqualityUtil.areEquivalent(key, vImpl.key)) {
                return false;
            }
        }

        return true;
    }

    public int hashCode() {
        int hashCode = 1;

        // The expression's hash seeds the value, or 1 without one; with every field null the
        // result is 1 * 23^4 = 279841.
        hashCode = (validationExpression != null)
                ? validationExpression.hashCode()
                : hashCode;
        hashCode = 23 * hashCode + ((bundle != null) ? bundle.hashCode() : 0);
        hashCode = 23 * hashCode + ((text != null) ? text.hashCode() : 0);
        hashCode = 23 * hashCode + ((tokens != null) ? tokens.hashCode() : 0);
        hashCode = 23 * hashCode + ((key != null) ? key.hashCode() : 0);
        return hashCode;
    }

    public boolean typeTerms(Resolver resolver,
                             BuildContext buildContext) {
        // Typing needs parsed terms, so parseTerms must have succeeded first.
        assert termsParsed();
        buildContext.pushErrorCount();

        super.typeTerms(resolver, buildContext);
        if (validationTerm != null) {
            validationTerm.calculateType(resolver, buildContext);
            // Any error counted by now, from the message terms or the expression, skips the
            // boolean check, so an expression whose typing failed gets no second error.
            if (buildContext.getCurrentErrorCount() == 0) {
                Type cType = validationTerm.getType();
                if (!cType.equals(BooleanTypeImpl.getInstance())) {
                    TermDumper termDumper = new TermDumper();
                    buildContext.error(location,
                            "validation expressions must be of boolean type - \"{0}\"",
                            validationTerm.accept(termDumper));
                }
            }
        }
        if (buildContext.popErrorCount() == 0) {
            // With errors the state is left unchanged rather than advanced to TYPED.
            buildState = BUILD_STATE_TYPED;
        }

        return termsTyped();
    }

    /**
     * Unlike equals, this ignores build state and parsed terms and compares only the literal
     * strings and the expression text.
     */
    public boolean unresolvedEquals(Declaration decl) {
        if (this == decl) {
            return true;
        }
        if ((decl == null) || (getClass() != decl.getClass())) {
            return false;
        }

        ValidationImpl vImpl = (ValidationImpl) decl;
        if (!EqualityUtil.areEquivalent(this.bundle, vImpl.bundle)) {
            return false;
        }
        if (!EqualityUtil.areEquivalent(this.text, vImpl.text)) {
            return false;
        }
        if (!EqualityUtil.areEquivalent(this.tokens, vImpl.tokens)) {
            return false;
        }
        if (!EqualityUtil.areEquivalent(this.key, vImpl.key)) {
            return false;
        }
        if (!EqualityUtil.areEquivalent(this.validationExpression, vImpl.validationExpression)) {
            return false;
        }

        return true;
    }

    public boolean buildStructure(Resolver resolver,
                                  BuildContext buildContext) {
        // nothing to do, just advance the build state to structure built
        this.buildState = BUILD_STATE_STRUCTURED;
        return this.structureBuilt();
    }

    public Collection<Service> getServiceDependencies() {
        // Dependencies exist only after checkGuards, which sets the guarded state.
        if (!guardsChecked()) {
            throw new IllegalStateException("guards not yet checked");
        }

        return serviceDependencies;
    }

    public boolean checkGuards(Resolver resolver,
                               BuildContext buildContext) {
        assert termsTyped();
        // Service references and invocations are gathered only from the validation expression; the
        // message terms are not scanned here.
        if (validationTerm != null) {
            serviceDependencies =
                    (new ServiceReferenceCollector()).collect(validationTerm, false);

            serviceInvocations = (new ServiceInvocationCollector()).collect(validationTerm);
        }

        // These are set whether or not an expression exists, so the method always reports success.
        requiresCoreResolution = true;
        buildState = BUILD_STATE_GUARDED;
        return true;
    }

    public String uniqueIdentifier() {
        int hashCode = hashCode();
        // The hash is turned into a non-negative decimal string for values other than MIN_VALUE,
        // e.g. a hash of -42 gives "42".
        return Integer.valueOf(hashCode == Integer.MIN_VALUE ? hashCode * -1 : Math.abs(hashCode)).toString();
    }

    public Collection<Invocation> getServiceInvocations() {
        if (!guardsChecked()) {
            throw new IllegalStateException("guards not yet checked");
        }

        return serviceInvocations;
    }
}
