/*
 * A style mask holding its mask expression, its kind of mask and, once parsed, the term built from
 * the expression. parseTerms and typeTerms each work on that single term and advance the build
 * state only when they reported no errors, and unresolve drops the term. The type of the typed
 * term decides the mask data type. Full equality compares build state, mask type and either the
 * term or the source text, while unresolvedEquals compares the two strings only.
 */
package fiber.core.impl.style;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.Mask;
import fiber.core.api.term.Term;
import fiber.core.impl.AbstractDeclaration;
import fiber.core.util.EqualityUtil;

/**
 * An edit or display mask of a style. The mask type is the name of the element it was loaded
 * from ("edit-mask" or "display-mask"); the mask text is an expression, parsed into the mask term.
 */
public class MaskImpl extends AbstractDeclaration implements Mask {

    /**
     * The kind of data a typed mask term yields.
     */
    public enum MaskDataType {
        STRING, NUMERIC
    }

    protected final String mask;
    protected final String maskType;
    /**
     * Null before parsing, after unresolve, or when the mask text is null.
     */
    protected Term maskTerm;

    public MaskImpl(Location location, String mask, String maskType) {
        super(location);
        this.mask = mask;
        this.maskType = maskType;
    }

    public String getMaskType() {
        return maskType;
    }

    public String getMask() {
        return mask;
    }

    public Term getMaskTerm() {
        return maskTerm;
    }

    public void setMaskTerm(Term term) {
        // Replaces the term without changing the build state.
        this.maskTerm = term;
    }

    /**
     * Null until the mask term is typed.
     */
    public MaskDataType getMaskDataType() {
        if (maskTerm == null || !maskTerm.isTyped()) {
            return null;
        }
        // Only a numeric term type gives NUMERIC; any other typed term gives STRING.
        return maskTerm.getType().isNumericType() ? MaskDataType.NUMERIC : MaskDataType.STRING;
    }

    public boolean isMessage() {
        return false;
    }

    public boolean isMask() {
        return true;
    }

    public boolean isValidation() {
        return false;
    }

    public Mask copyStructure() {
        // The copy keeps build state and annotations but not the term.
        MaskImpl copy = new MaskImpl(location, mask, maskType);
        copy.buildState = buildState;
        // The copy shares the annotations object rather than getting a copy of it.
        copy.annotations = annotations;
        return copy;
    }

    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitMask(this);
    }

    /**
     * False, as for messages: the masks of a top-level style never get core resolution.
     */
    public boolean requiresCoreResolution() {
        return false;
    }

    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        assert structureBuilt();
        buildContext.pushErrorCount();
        // A null mask leaves the term null, yet the state still reaches parsed when no errors were
        // reported.
        if (mask != null) {
            maskTerm = resolver.parseTerm(mask, location, buildContext);
        }
        if (buildContext.popErrorCount() == 0) {
            buildState = BUILD_STATE_PARSED;
        }
        return termsParsed();
    }

    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        assert termsParsed();
        buildContext.pushErrorCount();
        // A null term is skipped, so a mask with no text can still reach the typed state.
        if (maskTerm != null) {
            maskTerm.calculateType(resolver, buildContext);
        }
        if (buildContext.popErrorCount() == 0) {
            buildState = BUILD_STATE_TYPED;
        }
        return termsTyped();
    }

    public void unresolve() {
        super.unresolve();
        maskTerm = null;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        MaskImpl other = (MaskImpl) obj;
        // termsParsed decides whether the terms or the mask source texts are compared; build state
        // and mask type must match in either case.
        return buildState == other.buildState
                && EqualityUtil.areEquivalent(maskType, other.maskType)
                && (termsParsed() ? EqualityUtil.areEquivalent(maskTerm, other.maskTerm)
                        : EqualityUtil.areEquivalent(mask, other.mask));
    }

    public int hashCode() {
        // A null mask type seeds the hash with 1 and a null mask adds 0; only the two strings are
        // used.
        int hashCode = (maskType != null) ? maskType.hashCode() : 1;
        return 23 * hashCode + ((mask != null) ? mask.hashCode() : 0);
    }

    public boolean unresolvedEquals(Declaration decl) {
        if (this == decl) {
            return true;
        }
        if ((decl == null) || (getClass() != decl.getClass())) {
            return false;
        }
        MaskImpl other = (MaskImpl) decl;
        // Build state and term are ignored, so a parsed mask matches an unparsed one with the same
        // two strings.
        return EqualityUtil.areEquivalent(maskType, other.maskType) && EqualityUtil.areEquivalent(mask, other.mask);
    }
}
