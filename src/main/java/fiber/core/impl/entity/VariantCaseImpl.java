/*
 * Represents one case of a variant as a structured type whose selector is kept as source text.
 * parseTerms turns that text into the literal selectorValue, and VariantImpl uses it as the key of
 * its case map. The base-class parse runs only when the selector produced no errors. checkGuards
 * checks nested variants and then sets the build state directly. Equality compares the selector
 * text and children, and compares the parsed selector value only in its resolved form.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.type.TypeVisitor;
import fiber.core.impl.type.AbstractStructuredType;

import java.util.Collection;
import java.util.Collections;

public class VariantCaseImpl extends AbstractStructuredType implements VariantCase {

    public static final String AdobePatentID_B935 = "VendorPatentID=\"B935\"";
    protected final String selectorExpression;
    protected Literal selectorValue;

    public VariantCaseImpl(Location location, String selectorExpression) {
        // The type name is built from the selector text: selector 1 gives case(1), and a null
        // selector gives case(null). validateName is overridden, so this name is never checked.
        super(location, "case(" + selectorExpression + ")");
        this.selectorExpression = selectorExpression;
    }

    
    @Override
    public StructuredTypeChild addChild(StructuredTypeChild child) {
        // Appending at the end also routes through addChildAtPosition, so every insertion passes
        // throwIfNotCaseChild.
        return addChildAtPosition(childList.size(), child);
    }

    @Override
    public StructuredTypeChild addChildAtPosition(int pos, StructuredTypeChild child) {
        throwIfNotCaseChild(child);
        return super.addChildAtPosition(pos, child);
    }

    /**
     * Called by {@link VariantCaseImpl} to determine if structured type 
     * may be added to variant case. Defaults to noop.
     * 
     * @param child The type to potentially add.
     */
    protected void throwIfNotCaseChild(StructuredTypeChild child) {
    }

    @Override
    public String getSelectorExpression() {
        return selectorExpression;
    }


    @Override
    public Literal getSelectorValue() {
        return selectorValue;
    }

    /**
     * Override to suppress name validation of variant cases.
     */
    @Override
    protected void validateName(BuildContext buildContext) {
        return;
    }


    /**
     * This should never be called on case.
     * @return an empty list
     */
    public Collection<Property> getNonDerivedProperties() {
        // With assertions disabled, this quietly returns an empty list.
        assert false;
        return Collections.emptyList();
    }
    
    /**
     * This should never be called on case.
     * @return an empty list
     */
    public Collection<Property> getTypeIdProperties() {
        assert false;
        return Collections.emptyList();
    }
    
	@Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        assert (structureBuilt());
        // The error count is tracked from here, so a bad selector stops the children's terms from
        // being parsed.
        buildContext.pushErrorCount();
        // Without a selector expression, parsing is skipped and selectorValue stays null.
        if (selectorExpression != null) {
            Term selectorTerm = resolver.parseTerm(selectorExpression, location, buildContext);
            if (selectorTerm != null) {
	            // Only a literal term is accepted as a selector; any other term is reported as an
	            // error and leaves selectorValue null.
	            if (selectorTerm.isLiteral()) {
	                this.selectorValue = (Literal)selectorTerm;
	            } else {
	                buildContext.error(getLocation(),
	                        "case value expression must be a literal constant");
	            }
            }
        }
        if (buildContext.popErrorCount() == 0) {
            super.parseTerms(resolver, buildContext);
        }
        return termsParsed();
    }

    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        // Requires typed terms; only nested variants are guard-checked here.
        assert (termsParsed());
        buildContext.pushErrorCount();
        
        for (Variant variant : getVariants()) {
            variant.checkGuards(resolver, buildContext);
        }
        // If a nested variant reported an error, buildState is not assigned and keeps its earlier
        // value.
        if (buildContext.popErrorCount() == 0) {
            // state 6 when annotation validators remain to run, otherwise 7
            this.buildState = resolver.getModel().getAnnotationValidators().size() > 0 ? 6 : 7;
        }
        return guardsChecked();
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitVariantCase(this);
    }


    /************************************************************/
    // Overrides of the Object equals method
    /************************************************************/

    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        return equalsHelper((VariantCaseImpl) o, true);
    }

    @Override
    public boolean unresolvedEquals(Declaration o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}
        return equalsHelper((VariantCaseImpl) o, false);
    }

    @SuppressWarnings("RedundantIfStatement")
    protected boolean equalsHelper(VariantCaseImpl o, boolean checkResolved) {
        if (!super.equals(o)) { return false; }
        // selectorValue is only set during parseTerms, so unresolvedEquals does not compare it.
        // Children are compared as VariantImpl compares its cases.
        if (checkResolved) { // check resolution derived states if checkResolved
            // This is a null-safe comparison: two null selector values count as equal.
            if (selectorValue != null ? !selectorValue.equals(o.selectorValue) : o.selectorValue != null) {
                return false;
            }
            if (!childList.equals(o.childList)) { return false; }
        } else {
            if (childList.size() != o.childList.size()) { return false; }
            // In the unresolved form, children are compared pairwise in list order, so the same
            // children in a different order are not equal.
            for (int i = 0; i < childList.size(); i++) { if (!childList.get(i).unresolvedEquals(o.childList.get(i))) { return false; } }
        }
        if (selectorExpression != null ? !selectorExpression.equals(o.selectorExpression) : o.selectorExpression != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses the base hash and selectorExpression only; selectorValue and the children
        // are left out, so parsing does not change it.
        int result = super.hashCode();
        result = 31 * result + (selectorExpression != null ? selectorExpression.hashCode() : 0);
        return result;
    }

	@Override
	public Object accept(TypeVisitor typeVisitor) {
		return null;
	}

}
