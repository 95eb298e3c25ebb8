package fiber.core.impl.style;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.StyleChild;
import fiber.core.api.style.Validation;
import fiber.core.api.term.Term;
import fiber.core.impl.AbstractDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A style: messages by name, at most one mask per mask type ("edit-mask", "display-mask") and a
 * set of validations. The child list keeps the children in document order. buildStructure adds
 * copies of the children of the extended styles to the aspects (not to the child list) where this
 * style does not override them. A top-level style is only a template: its children's terms are
 * parsed and typed in the copies that properties make of it (copyStructure).
 */
public class StyleImpl extends AbstractDefinition implements Style {

    protected static final String EDIT_MASK = "edit-mask";
    protected static final String DISPLAY_MASK = "display-mask";

    protected String name;
    protected final String extendsString;
    protected final boolean isTopLevel;

    protected final List<StyleChild> childList = new ArrayList<StyleChild>();
    protected final Map<String, LocalizeableStyleMessage> messages = new LinkedHashMap<String, LocalizeableStyleMessage>();
    protected final Map<String, Mask> masks = new LinkedHashMap<String, Mask>();
    protected final Set<Validation> validations = new LinkedHashSet<Validation>();

    public StyleImpl(Location location, String name, String extendsString) {
        this(location, name, extendsString, true);
    }

    public StyleImpl(Location location, String name, String extendsString, boolean isTopLevel) {
        super(location);
        this.name = name;
        this.extendsString = extendsString;
        this.isTopLevel = isTopLevel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        unresolve();
        this.name = name;
    }

    @Override
    public boolean isStyle() {
        return true;
    }

    public boolean isExpression() {
        return false;
    }

    public boolean isTopLevel() {
        return isTopLevel;
    }

    public String getExtendsString() {
        return extendsString;
    }

    public List<StyleChild> getChildList() {
        return childList;
    }

    /**
     * Messages go by name, masks by mask type; a displaced child is replaced in the child list
     * and returned. An equal validation is not added twice.
     */
    public StyleChild addChild(StyleChild child) {
        if (child.isValidation()) {
            addValidation((Validation) child);
            return null;
        }
        if (child.isMask()) {
            Mask mask = (Mask) child;
            return replaceChild(masks.put(mask.getMaskType(), mask), mask);
        }
        LocalizeableStyleMessage message = (LocalizeableStyleMessage) child;
        return replaceChild(messages.put(message.getName(), message), message);
    }

    /**
     * Puts child in the place of old in the child list; appends it if old is not there, removes
     * old if child is null. Returns old.
     */
    protected StyleChild replaceChild(StyleChild old, StyleChild child) {
        int index = childList.indexOf(old);
        if (index < 0) {
            if (child != null) childList.add(child);
        } else if (child == null) {
            childList.remove(index);
        } else {
            childList.set(index, child);
        }
        return old;
    }

    public StyleChild removeChildByPosition(int index) {
        if (index < 0 || index >= childList.size()) return null;
        StyleChild child = childList.remove(index);
        messages.values().remove(child);
        masks.values().remove(child);
        validations.remove(child);
        return child;
    }

    public LocalizeableStyleMessage getMessageAspect(String name) {
        return messages.get(name);
    }

    public Map<String, LocalizeableStyleMessage> getMessageAspects() {
        return messages;
    }

    public void addMessageAspect(String name, LocalizeableStyleMessage message) {
        replaceChild(messages.put(name, message), message);
    }

    public LocalizeableStyleMessage removeMessageAspect(String name) {
        return (LocalizeableStyleMessage) replaceChild(messages.remove(name), null);
    }

    public Mask getEditMask() {
        return masks.get(EDIT_MASK);
    }

    public Mask getDisplayMask() {
        return masks.get(DISPLAY_MASK);
    }

    /**
     * A null mask removes the edit mask.
     */
    public void setEditMask(Mask mask) {
        setMask(EDIT_MASK, mask);
    }

    public void setDisplayMask(Mask mask) {
        setMask(DISPLAY_MASK, mask);
    }

    protected void setMask(String maskType, Mask mask) {
        replaceChild((mask == null) ? masks.remove(maskType) : masks.put(maskType, mask), mask);
    }

    public Mask getMaskByType(String maskType) {
        return masks.get(maskType);
    }

    public StyleChild getMaskChildByType(String maskType) {
        return masks.get(maskType);
    }

    public Set<Validation> getValidations() {
        return validations;
    }

    public void addValidation(Validation validation) {
        if (validations.add(validation)) {
            childList.add(validation);
        }
    }

    /**
     * Returns the mask for the aspects EDIT_MASK_ASPECT and DISPLAY_MASK_ASPECT, else null.
     */
    protected Mask getAspectMask(String aspect) {
        return EDIT_MASK_ASPECT.equals(aspect) ? getEditMask() : DISPLAY_MASK_ASPECT.equals(aspect) ? getDisplayMask() : null;
    }

    /**
     * The aspect is a mask aspect or a message name, the shift then the message attribute
     * ("bundle", "key", "text" or "tokens").
     */
    public Term getAspectTerm(String aspect, String shiftString) {
        Mask mask = getAspectMask(aspect);
        LocalizeableStyleMessage message = messages.get(aspect);
        return (mask != null) ? mask.getMaskTerm() : (message != null) ? message.getAttributeTerm(shiftString) : null;
    }

    /**
     * Sets the term of a mask aspect, or of the attribute shiftString of the message named
     * aspect. Without such a message, existingStyle is adopted under that name first.
     */
    public void setAspectTerm(String aspect, String shiftString, Term term, LocalizeableStyleMessage existingStyle) {
        Mask mask = getAspectMask(aspect);
        if (mask != null) {
            mask.setMaskTerm(term);
            return;
        }
        if (!messages.containsKey(aspect)) {
            addMessageAspect(aspect, existingStyle);
        }
        ((LocalizeableStyleMessageImpl) messages.get(aspect)).setAttributeTerm(shiftString, term);
    }

    public boolean parseValidationTerms(Resolver r, BuildContext context) {
        boolean success = true;
        for (Validation validation : validations) {
            success &= validation.parseExpressionTerm(r, context);
        }
        return success;
    }

    /**
     * The copy is not top-level: it belongs to a property, which parses and types its terms. It
     * keeps the build state, the annotations and the inherited children of this style. copyRaw
     * has no effect: the children always copy their source strings.
     */
    public Style copyStructure(boolean copyRaw) {
        StyleImpl copy = new StyleImpl(location, name, extendsString, false);
        for (StyleChild child : childList) {
            copy.addChild(child.copyStructure());
        }
        for (StyleChild child : getAllChildren()) {
            if (!childList.contains(child)) copy.inheritChild(child.copyStructure());
        }
        copy.buildState = buildState;
        copy.annotations = annotations;
        return copy;
    }

    /**
     * Adds a child to the aspects only, unless a message or mask of the same name or type is
     * there already.
     */
    protected void inheritChild(StyleChild child) {
        if (child.isValidation()) {
            validations.add((Validation) child);
        } else if (child.isMask()) {
            masks.putIfAbsent(((Mask) child).getMaskType(), (Mask) child);
        } else {
            messages.putIfAbsent(((LocalizeableStyleMessage) child).getName(), (LocalizeableStyleMessage) child);
        }
    }

    /**
     * Messages, masks and validations, inherited ones included.
     */
    protected List<StyleChild> getAllChildren() {
        List<StyleChild> children = new ArrayList<StyleChild>(messages.values());
        children.addAll(masks.values());
        children.addAll(validations);
        return children;
    }

    /**
     * Drops the children inherited before, inherits from the chain of extended styles (nearest
     * first) and builds every child.
     */
    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        unresolve();
        buildContext.pushErrorCount();

        List<StyleChild> ownChildren = new ArrayList<StyleChild>(childList);
        childList.clear();
        messages.clear();
        masks.clear();
        validations.clear();
        for (StyleChild child : ownChildren) {
            addChild(child);
        }

        Set<Style> visited = Collections.newSetFromMap(new IdentityHashMap<Style, Boolean>());
        visited.add(this);
        for (String baseName = extendsString; baseName != null; ) {
            Style base = resolver.getModel().getStyle(baseName);
            if (base == null) {
                buildContext.error(location, "\"{0}\" is not a valid style", baseName);
                break;
            }
            if (!visited.add(base)) {
                buildContext.error(location, "style \"{0}\" extends itself", base.getName());
                break;
            }
            for (StyleChild child : base.getChildList()) {
                inheritChild(child.copyStructure());
            }
            baseName = base.getExtendsString();
        }

        for (StyleChild child : getAllChildren()) {
            child.buildStructure(resolver, buildContext);
        }
        return completeBuildStructure(buildContext);
    }

    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        assert structureBuilt();
        buildContext.pushErrorCount();
        if (!isTopLevel) {
            for (StyleChild child : getAllChildren()) {
                child.parseTerms(resolver, buildContext);
            }
        }
        if (buildContext.popErrorCount() == 0) {
            buildState = BUILD_STATE_PARSED;
        }
        return termsParsed();
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        assert termsParsed();
        buildContext.pushErrorCount();
        if (!isTopLevel) {
            for (StyleChild child : getAllChildren()) {
                child.typeTerms(resolver, buildContext);
            }
        }
        if (buildContext.popErrorCount() == 0) {
            buildState = BUILD_STATE_TYPED;
        }
        return termsTyped();
    }

    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        assert termsTyped();
        buildContext.pushErrorCount();
        if (!isTopLevel) {
            for (StyleChild child : getAllChildren()) {
                child.checkGuards(resolver, buildContext);
            }
        }
        if (buildContext.popErrorCount() == 0) {
            completeCoreResolution(resolver);
        }
        return guardsChecked();
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        boolean success = validator.visitStyle(this);
        for (StyleChild child : childList) {
            // The non-short-circuit & visits every child even after one of them fails.
            success = success & child.acceptAnnotationValidator(validator);
        }
        return success;
    }

    @Override
    public void unresolve() {
        super.unresolve();
        for (StyleChild child : getAllChildren()) {
            child.unresolve();
        }
    }

    /**
     * Compares name, extends string, build state and all aspects, inherited ones included.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        StyleImpl other = (StyleImpl) object;
        return equalsHelper(other) && buildState == other.buildState && messages.equals(other.messages)
                && masks.equals(other.masks) && validations.equals(other.validations);
    }

    /**
     * Compares name, extends string and the own children in order.
     */
    public boolean unresolvedEquals(Declaration declaration) {
        if (this == declaration) return true;
        if (declaration == null || getClass() != declaration.getClass()) return false;

        StyleImpl other = (StyleImpl) declaration;
        if (!equalsHelper(other) || childList.size() != other.childList.size()) return false;
        for (int i = 0; i < childList.size(); i++) {
            if (!childList.get(i).unresolvedEquals(other.childList.get(i))) return false;
        }
        return true;
    }

    protected boolean equalsHelper(StyleImpl other) {
        return (name != null ? name.equals(other.name) : other.name == null)
                && (extendsString != null ? extendsString.equals(other.extendsString) : other.extendsString == null);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
