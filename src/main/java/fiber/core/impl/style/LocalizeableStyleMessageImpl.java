/*
 * A named style message with four optional source expressions (bundle, key, text, tokens) and,
 * once resolved, one term for each. parseTerms parses each non-null expression, typeTerms types
 * each non-null term, and unresolve drops the terms; a phase advances the build state only when it
 * reported no errors. The terms can also be read or replaced by attribute name. Full equality
 * checks build state and name, then the terms or the literal strings, while unresolvedEquals looks
 * at the name and literals only.
 */
package fiber.core.impl.style;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.term.Term;
import fiber.core.impl.AbstractDeclaration;
import fiber.core.util.EqualityUtil;

/**
 * A style message whose bundle, key, text and tokens are expressions. parseTerms turns each
 * non-null one into a Term (state 3) and typeTerms types them (state 5). Terms are compared
 * once parsed, the source strings before.
 */
public class LocalizeableStyleMessageImpl extends AbstractDeclaration implements LocalizeableStyleMessage {

    protected final String name;
    protected String bundle;
    protected String key;
    protected String text;
    protected String tokens;

    /**
     * Terms parsed from the strings of the same name; null when that string is null, before
     * parsing, or after unresolve.
     */
    protected Term bundleTerm;
    protected Term keyTerm;
    protected Term textTerm;
    protected Term tokensTerm;

    // false until checkGuards sets it, so the messages of a style that never gets core
    // resolution (a top-level one) can still be validated
    protected boolean requiresCoreResolution = false;

    public LocalizeableStyleMessageImpl(Location location, String name, String bundle, String key, String text,
                                        String tokens) {
        super(location);
        this.name = name;
        this.bundle = bundle;
        this.key = key;
        this.text = text;
        this.tokens = tokens;
    }

    public String getName() {
        return name;
    }

    public String getBundle() {
        return bundle;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public String getTokens() {
        return tokens;
    }

    public Term getBundleTerm() {
        return bundleTerm;
    }

    public Term getKeyTerm() {
        return keyTerm;
    }

    public Term getTextTerm() {
        return textTerm;
    }

    public Term getTokensTerm() {
        return tokensTerm;
    }

    public Term getAttributeTerm(String attributeName) {
        // An unknown attribute name gives null, the same as an attribute that has no term.
        switch (attributeName) {
            case "bundle": return bundleTerm;
            case "key": return keyTerm;
            case "text": return textTerm;
            case "tokens": return tokensTerm;
            default: return null;
        }
    }

    /**
     * Replaces the term of the named attribute ("bundle", "key", "text" or "tokens").
     */
    public void setAttributeTerm(String attributeName, Term term) {
        // An unknown attribute name is ignored, and the build state is not changed.
        switch (attributeName) {
            case "bundle": bundleTerm = term; break;
            case "key": keyTerm = term; break;
            case "text": textTerm = term; break;
            case "tokens": tokensTerm = term; break;
        }
    }

    public boolean isMessage() {
        return true;
    }

    public boolean isMask() {
        return false;
    }

    public boolean isValidation() {
        return false;
    }

    public LocalizeableStyleMessage copyStructure() {
        // Like ValidationImpl, the copy keeps build state and annotations but no terms.
        LocalizeableStyleMessageImpl message = new LocalizeableStyleMessageImpl(location, name, bundle, key, text, tokens);
        message.buildState = buildState;
        // The copy shares the annotations object rather than getting a copy of it.
        message.annotations = annotations;
        return message;
    }

    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitLocalizeableStyleMessage(this);
    }

    public boolean requiresCoreResolution() {
        return requiresCoreResolution;
    }

    /**
     * Parses the four attribute expressions; a validation expression is not parsed here.
     */
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        assert structureBuilt();
        buildContext.pushErrorCount();
        // The four are parsed in turn inside one error-count frame, so one bad expression keeps
        // the whole message out of the parsed state.
        bundleTerm = parseTerm(bundle, resolver, buildContext);
        keyTerm = parseTerm(key, resolver, buildContext);
        textTerm = parseTerm(text, resolver, buildContext);
        tokensTerm = parseTerm(tokens, resolver, buildContext);
        if (buildContext.popErrorCount() == 0) {
            buildState = BUILD_STATE_PARSED;
        }
        return termsParsed();
    }

    protected Term parseTerm(String expression, Resolver resolver, BuildContext buildContext) {
        // A null expression is skipped and yields a null term without reporting an error.
        return (expression != null) ? resolver.parseTerm(expression, location, buildContext) : null;
    }

    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        assert termsParsed();
        buildContext.pushErrorCount();
        // The array is built from the current terms, so terms replaced through setAttributeTerm
        // are the ones typed; null entries are skipped.
        for (Term term : new Term[] {bundleTerm, keyTerm, textTerm, tokensTerm}) {
            if (term != null) {
                term.calculateType(resolver, buildContext);
            }
        }
        // As in parsing, a typing error in any one term holds the whole message at its state.
        if (buildContext.popErrorCount() == 0) {
            buildState = BUILD_STATE_TYPED;
        }
        return termsTyped();
    }

    public void unresolve() {
        super.unresolve();
        bundleTerm = null;
        keyTerm = null;
        textTerm = null;
        tokensTerm = null;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        LocalizeableStyleMessageImpl other = (LocalizeableStyleMessageImpl) obj;
        // Build state and name must match in both branches.
        if (buildState != other.buildState || !EqualityUtil.areEquivalent(name, other.name)) {
            return false;
        }
        // A parsed message is compared by its terms, ignoring the source strings; an unparsed one
        // is compared by its strings.
        return termsParsed()
                ? EqualityUtil.areEquivalent(bundleTerm, other.bundleTerm)
                        && EqualityUtil.areEquivalent(keyTerm, other.keyTerm)
                        && EqualityUtil.areEquivalent(textTerm, other.textTerm)
                        && EqualityUtil.areEquivalent(tokensTerm, other.tokensTerm)
                : literalsEqual(other);
    }

    protected boolean literalsEqual(LocalizeableStyleMessageImpl other) {
        return EqualityUtil.areEquivalent(bundle, other.bundle)
                && EqualityUtil.areEquivalent(key, other.key)
                && EqualityUtil.areEquivalent(text, other.text)
                && EqualityUtil.areEquivalent(tokens, other.tokens);
    }

    public int hashCode() {
        // A null name seeds the hash with 1; each string is then folded in with factor 23, a null
        // string adding 0.
        int hashCode = (name != null) ? name.hashCode() : 1;
        hashCode = 23 * hashCode + ((bundle != null) ? bundle.hashCode() : 0);
        hashCode = 23 * hashCode + ((text != null) ? text.hashCode() : 0);
        hashCode = 23 * hashCode + ((tokens != null) ? tokens.hashCode() : 0);
        hashCode = 23 * hashCode + ((key != null) ? key.hashCode() : 0);
        return hashCode;
    }

    /**
     * Compares only the name and the literal source strings.
     */
    public boolean unresolvedEquals(Declaration decl) {
        if (this == decl) {
            return true;
        }
        if ((decl == null) || (getClass() != decl.getClass())) {
            return false;
        }
        LocalizeableStyleMessageImpl other = (LocalizeableStyleMessageImpl) decl;
        // Build state and terms are ignored, so a resolved message matches an unparsed one with
        // the same name and strings.
        return EqualityUtil.areEquivalent(name, other.name) && literalsEqual(other);
    }
}
