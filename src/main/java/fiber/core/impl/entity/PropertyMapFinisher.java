/*
 * Walks every child of a structured type as a visitor and reconciles repeated property
 * declarations against the type's property map, where one declaration per name is kept. finish()
 * dispatches each child, and visitVariant sets the current variant and case as shared state,
 * guards each case's properties with a test on the variant selector, and then visits them. A later
 * declaration of an existing name is reported as duplicate, incompatible or hidden, or is merged:
 * guards are OR-ed, and value, source, mask and message terms become switch terms over the
 * selector. After all cases the switch terms are completed with type defaults and typed, and names
 * declared unguarded in every case of an exhaustive variant lose their map guard.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.logic.SwitchTerm;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceProperty;
import fiber.core.impl.term.TermDumper;
import fiber.core.impl.term.logic.TermLogic;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finishes building a <code>StructuredType</code> by cleaning up the property map (merging compatible
 * property and style declarations, optimizing saturated sets of property declarations in variants, etc.),
 * combining guard terms for compatible property declarations, and adding type information where needed.
 */

public class PropertyMapFinisher implements StructuredTypeChildVisitor {

    /**
     * Type whose children are visited; its property map holds the declaration kept for each name,
     * and later declarations of that name are merged into it.
     */
    private final StructuredType type;
    private final Resolver resolver;
    private final TermFactory termFactory;
    private final TermLogic termLogic;
    private final BuildContext buildContext;
    /**
     * Name of each map declaration already visited, mapped to the case it was visited in (null
     * outside a variant); used to detect repeats and to seed a switch term with the first case's
     * selector value.
     */
    private final Map<String, VariantCase> firstSeenPropertyCases;
    /**
     * Set by visitVariant and processVariantCase and reset to null when the variant ends; a null
     * variant means a top-level child, for which style aspects are not combined.
     */
    private Variant currentVariant;
    private VariantCase currentCase;
    /**
     * Map declaration to the switch term that replaced its value or source term; keyed by identity
     * so that distinct but equal declarations stay apart; cleared at the start of each variant.
     */
    private final IdentityHashMap<Property, SwitchTerm> combinedPropertyTerms;
    /**
     * Property name to aspect key (mask type, or message name plus "_" plus attribute) to the
     * switch term built for that aspect in the current variant.
     */
    private final Map<String, Map<String, SwitchTerm>> combinedStyleTerms;

    public PropertyMapFinisher(StructuredType type, Resolver resolver, BuildContext buildContext) {
        this.type = type;
        this.resolver = resolver;
        this.termFactory = resolver.getTermFactory();
        this.termLogic = new TermLogic(resolver);
        this.buildContext = buildContext;
        this.firstSeenPropertyCases = new HashMap<String, VariantCase>();
        this.combinedPropertyTerms = new IdentityHashMap<Property, SwitchTerm>();
        this.combinedStyleTerms = new HashMap<String, Map<String,SwitchTerm>>();
    }

    /**
     * Only the first-seen record is reset here; the per-variant switch maps are reset by
     * trackVariant when each variant starts.
     */
    public void finish() {
        firstSeenPropertyCases.clear();
        for (StructuredTypeChild typeChild : type.getTypeChildren()) {
            typeChild.accept(this);
        }
    }

    /**
     * When this is not the map's declaration, equal guards mean a duplicate, and a structural
     * mismatch (ignoring terms and styles) means an incompatible redeclaration. Otherwise the
     * guards are OR-ed into the map declaration. A second visit of the map's own declaration is a
     * duplicate, and a first visit records the current case.
     */
    public Object visitDataProperty(DataProperty dataProperty) {
        Property mapProperty = type.getPropertyMap().get(dataProperty.getName());
        if (mapProperty != dataProperty) {
            if (guardsEqual(dataProperty, mapProperty)) {
                duplicatePropertyError(dataProperty, mapProperty);
            } else if (!dataProperty.equalsModuloTermsAndStyles(mapProperty)) {
                propertyCompatibilityError(dataProperty, mapProperty);
            } else {
                combineGuardTerms(dataProperty, mapProperty);
            }
        } else if (firstSeenPropertyCases.containsKey(dataProperty.getName())) {
            duplicatePropertyError(dataProperty, mapProperty);
        } else {
            firstSeenPropertyCases.put(dataProperty.getName(), currentCase);
        }
        // Style combination builds switches on the current variant's selector, so it needs a
        // variant. For the map's own declaration both styles are the same object, so this only
        // records the current case in the mask and message switches.
        if (currentVariant != null) {
            combineStyleAspects(dataProperty, mapProperty);
        }
        return null;
    }

    private void duplicatePropertyError(Property newProperty, Property existingProperty) {
        buildContext.error(newProperty.getLocation(),
                "property \"{0}\" has already been declared in this scope, at {1}",
                newProperty.getName(),
                existingProperty.getLocation());
    }

    private void propertyCompatibilityError(Property newProperty, Property existingProperty) {
        buildContext.error(newProperty.getLocation(),
                "declaration of property \"{0}\" is incompatible with previous declaration ({1})",
                newProperty.getName(),
                existingProperty.getLocation().toString());
    }

    /**
     * Two unguarded properties count as equal; a guarded p is compared to q's guard with equals.
     */
    private boolean guardsEqual(Property p, Property q) {
        return p.hasGuard() ? p.getGuardTerm().equals(q.getGuardTerm()) : !q.hasGuard();
    }

    /**
     * True when q is unguarded, since any condition implies "always". Otherwise p needs a guard
     * that term logic proves implies q's guard, so an unguarded p never implies a guarded q.
     */
    private boolean guardImplies(Property p, Property q) {
        if (buildContext.isDebug()) {
            buildContext.debug("guardImplies[{0} ({1}), {2} ({3})]",
                    p.getName(), p.getLocation(),
                    q.getName(), q.getLocation());
        }
        return !q.hasGuard()
            || (p.hasGuard() && termLogic.implies(p.getGuardTerm(), q.getGuardTerm(), buildContext));
    }

    /**
     * If one guard implies the other, then whenever the implying declaration applies the other
     * applies too, so it is reported as hidden. Returns true only when the guards were OR-ed. For
     * example, guards "kind == 1" and "kind == 2" become "kind == 1 || kind == 2" on the existing
     * declaration. Callers merge value or source terms only on true.
     */
    private boolean combineGuardTerms(Property newProperty, Property existingProperty) {
        if (guardImplies(newProperty, existingProperty)) {
            hiddenPropertyError(newProperty, existingProperty);
        } else if (guardImplies(existingProperty, newProperty)) {
            hiddenPropertyError(existingProperty, newProperty);
        } else {
            // can be true or false, do OR combination
            Term existingGuardTerm = existingProperty.getGuardTerm();
            Term newGuardTerm = newProperty.getGuardTerm();
            // The existing guard goes first, and the new guard's location is used for the combined
            // term.
            Term guardTerm = termFactory.newOrTerm(newGuardTerm.getLocation(), existingGuardTerm, newGuardTerm);
            existingProperty.setGuardTerm(guardTerm);
            return true;
        }
        return false;
    }

    /**
     * An existing declaration without a style adopts the new style object itself. The identity
     * check then stops validations being copied onto the same style they came from.
     */
    private void combineStyleAspects(Property newProperty, Property existingProperty) {
        Style newStyle = newProperty.getStyle();
        Style existingStyle = existingProperty.getStyle();
        if (newStyle != null) {
            if (existingStyle == null) {
                existingProperty.setStyle(newStyle);
                existingStyle = newStyle;
            }
            if (newStyle != existingStyle) combineStyleValidations(newStyle, existingStyle);
            combineStyleMasks(newProperty, newStyle, existingStyle);
            combineStyleMessages(newProperty, newStyle, existingStyle);
        }
    }

    private void combineStyleMessages(Property newProperty, Style newStyle, Style existingStyle) {
        for (LocalizeableStyleMessage message : newStyle.getMessageAspects().values()) {
            combineStyleMessageAspect(newProperty, existingStyle, message, "key");
            combineStyleMessageAspect(newProperty, existingStyle, message, "text");
            combineStyleMessageAspect(newProperty, existingStyle, message, "bundle");
            combineStyleMessageAspect(newProperty, existingStyle, message, "tokens");
        }
    }

    /**
     * For example, message "required" with attribute "text" uses key "required_text". The first
     * case creates a switch and installs it in the existing style. Later cases add to that same
     * switch object in place, so it is installed only once.
     */
    private void combineStyleMessageAspect(Property newProperty, Style existingStyle, LocalizeableStyleMessage message, String attributeName) {
        String mapKey = message.getName() + "_" + attributeName;
        if (message.getAttributeTerm(attributeName) != null) {
            SwitchTerm combinedTerm = getCombinedStyleTermsForProperty(newProperty).get(mapKey);
            boolean needUpdate = (combinedTerm == null);
            Term newTerm = message.getAttributeTerm(attributeName);
            combinedTerm = combineStyleTerms(combinedTerm, newTerm);
            if (needUpdate) {
                existingStyle.setAspectTerm(message.getName(), attributeName, combinedTerm, message);
                getCombinedStyleTermsForProperty(newProperty).put(mapKey, combinedTerm);
            }
        }
    }

    /**
     * Edit and display masks are handled alike, keyed by mask type. When the existing style lacks
     * a mask, it adopts the new style's mask object, whose term is then replaced by the switch.
     */
    private void combineStyleMasks(Property newProperty, Style newStyle, Style existingStyle) {
        if (newStyle.getEditMask() != null) {
            String mapKey = newStyle.getEditMask().getMaskType();
            SwitchTerm combinedTerm = getCombinedStyleTermsForProperty(newProperty).get(mapKey);
            boolean needUpdate = (combinedTerm == null);
            Term newTerm = newStyle.getEditMask().getMaskTerm();
            combinedTerm = combineStyleTerms(combinedTerm, newTerm);
            if (needUpdate) {
                if (existingStyle.getEditMask() != null) {
                    existingStyle.getEditMask().setMaskTerm(combinedTerm);
                } else {
                    existingStyle.setEditMask(newStyle.getEditMask());
                    existingStyle.getEditMask().setMaskTerm(combinedTerm);
                }
                getCombinedStyleTermsForProperty(newProperty).put(mapKey, combinedTerm);
            }
        }
        if (newStyle.getDisplayMask() != null) {
            String mapKey = newStyle.getDisplayMask().getMaskType();
            SwitchTerm combinedTerm = getCombinedStyleTermsForProperty(newProperty).get(mapKey);
            boolean needUpdate = (combinedTerm == null);
            Term newTerm = newStyle.getDisplayMask().getMaskTerm();
            combinedTerm = combineStyleTerms(combinedTerm, newTerm);
            if (needUpdate) {
                if (existingStyle.getDisplayMask() != null) {
                    existingStyle.getDisplayMask().setMaskTerm(combinedTerm);
                } else {
                    existingStyle.setDisplayMask(newStyle.getDisplayMask());
                    existingStyle.getDisplayMask().setMaskTerm(combinedTerm);
                }
                getCombinedStyleTermsForProperty(newProperty).put(mapKey, combinedTerm);
            }
        }
    }

    private void combineStyleValidations(Style newStyle, Style existingStyle) {
        for (Validation validation : newStyle.getValidations()) {
            existingStyle.addValidation(validation);
        }
    }

    /**
     * Creates the switch on the current variant's selector when none exists. A default case sets
     * the switch default, replacing any earlier one; other cases add an entry keyed by the case's
     * selector value. Needs currentVariant to be non-null, which callers check.
     */
    private SwitchTerm combineStyleTerms(SwitchTerm combinedTerm, Term newTerm) {
        if (combinedTerm == null) {
            combinedTerm = termFactory.newSwitchTerm(currentVariant.getLocation(), currentVariant.getSelectorTerm());
        }
        if (currentCase instanceof VariantDefault) {
            combinedTerm.setDefaultTerm(newTerm);
        } else {
            combinedTerm.addCase(termFactory.newSwitchCase(currentCase.getSelectorValue(), newTerm));
        }
        return combinedTerm;
    }

    /**
     * Get-or-create, so that each property name has one aspect map for the lifetime of this
     * finisher.
     */
    private Map<String, SwitchTerm> getCombinedStyleTermsForProperty(Property property) {
        Map<String, SwitchTerm> combinedTerms = combinedStyleTerms.get(property.getName());
        if (combinedTerms == null) {
            combinedTerms = new HashMap<String, SwitchTerm>();
            combinedStyleTerms.put(property.getName(), combinedTerms);
        }
        return combinedTerms;
    }

    private void hiddenPropertyError(Property hiddenProperty, Property hidingProperty) {
        buildContext.error(hiddenProperty.getLocation(),
                           "declaration of property \"{0}\" is hidden by declaration at {1}",
                           hiddenProperty.getName(),
                           hidingProperty.getLocation());
    }

    public Object visitIdProperty(IdProperty idProperty) {
        return visitDataProperty(idProperty);
    }

    public Object visitVersionProperty(VersionProperty versionProperty) {
        return visitDataProperty(versionProperty);
    }

    /**
     * Same checks as for data properties, but after a successful guard merge the value terms are
     * also combined into a switch.
     */
    public Object visitDerivedProperty(DerivedProperty derivedProperty) {
        Property mapProperty = type.getPropertyMap().get(derivedProperty.getName());
        if (mapProperty != derivedProperty) {
            if (guardsEqual(derivedProperty, mapProperty)) {
                duplicatePropertyError(derivedProperty, mapProperty);
            } else if (!derivedProperty.equalsModuloTermsAndStyles(mapProperty)) {
                propertyCompatibilityError(derivedProperty, mapProperty);
            } else if (combineGuardTerms(derivedProperty, mapProperty)) {
                combineValueTerms(derivedProperty, (DerivedProperty) mapProperty);
            }
        } else if (firstSeenPropertyCases.containsKey(derivedProperty.getName())) {
            duplicatePropertyError(derivedProperty, mapProperty);
        } else {
            firstSeenPropertyCases.put(derivedProperty.getName(), currentCase);
        }
        if (currentVariant != null) {
            combineStyleAspects(derivedProperty, mapProperty);
        }
        return null;
    }

    /**
     * On the first merge for a map declaration, its current value is wrapped as the case it was
     * first seen in, and the switch replaces its value term. For example, value x first seen in
     * case A and an override y in case B give switch(selector){A: x, B: y}. A default case sets
     * the switch default instead.
     */
    private void combineValueTerms(DerivedProperty overrideProperty, DerivedProperty mapProperty) {
        SwitchTerm combinedTerm = combinedPropertyTerms.get(mapProperty);
        if (combinedTerm == null) {
            combinedTerm = termFactory.newSwitchTerm(currentVariant.getLocation(), currentVariant.getSelectorTerm());
            VariantCase firstCase = firstSeenPropertyCases.get(mapProperty.getName());
            // The map declaration must already have been visited in this variant, recording the
            // case it was first seen in.
            assert(firstCase != null);
            combinedTerm.addCase(termFactory.newSwitchCase(firstCase.getSelectorValue(), mapProperty.getValueTerm()));
            mapProperty.setValueTerm(combinedTerm);
            combinedPropertyTerms.put(mapProperty, combinedTerm);
        }
        if (currentCase instanceof VariantDefault) {
            combinedTerm.setDefaultTerm(overrideProperty.getValueTerm());
        } else {
            combinedTerm.addCase(termFactory.newSwitchCase(currentCase.getSelectorValue(), overrideProperty.getValueTerm()));
        }
        if (buildContext.isDebug()) {
            buildContext.debug("* {0}: combined = {1}", mapProperty.getName(), TermDumper.dump(combinedTerm));
        }
    }

    /**
     * Constraints go through the same path as derived properties, so their value terms are merged
     * the same way.
     */
    public Object visitConstraint(Constraint constraint) {
        return visitDerivedProperty(constraint);
    }

    /**
     * Mirrors visitDerivedProperty, except that source terms rather than value terms are combined
     * after a successful guard merge.
     */
    public Object visitSourceProperty(SourceProperty sourceProperty) {
        Property mapProperty = type.getPropertyMap().get(sourceProperty.getName());
        if (mapProperty != sourceProperty) {
            if (guardsEqual(sourceProperty, mapProperty)) {
                duplicatePropertyError(sourceProperty, mapProperty);
            } else if (!sourceProperty.equalsModuloTermsAndStyles(mapProperty)) {
                propertyCompatibilityError(sourceProperty, mapProperty);
            } else if (combineGuardTerms(sourceProperty, mapProperty)) {
                combineSourceTerms(sourceProperty, (SourceProperty) mapProperty);
            }
        } else if (firstSeenPropertyCases.containsKey(sourceProperty.getName())) {
            duplicatePropertyError(sourceProperty, mapProperty);
        } else {
            firstSeenPropertyCases.put(sourceProperty.getName(), currentCase);
        }
        if (currentVariant != null) {
            combineStyleAspects(sourceProperty, mapProperty);
        }
        return null;
    }

    /**
     * Same scheme as combineValueTerms, applied to the source term: the first merge wraps the
     * existing source term as the first-seen case, and later declarations add cases or the
     * default.
     */
    private void combineSourceTerms(SourceProperty overrideProperty, SourceProperty mapProperty) {
        SwitchTerm combinedTerm = combinedPropertyTerms.get(mapProperty);
        if (combinedTerm == null) {
            combinedTerm = termFactory.newSwitchTerm(currentVariant.getLocation(), currentVariant.getSelectorTerm());
            VariantCase firstCase = firstSeenPropertyCases.get(mapProperty.getName());
            assert(firstCase != null);
            combinedTerm.addCase(termFactory.newSwitchCase(firstCase.getSelectorValue(), mapProperty.getSourceTerm()));
            mapProperty.setSourceTerm(combinedTerm);
            combinedPropertyTerms.put(mapProperty, combinedTerm);
        }
        if (currentCase instanceof VariantDefault) {
            combinedTerm.setDefaultTerm(overrideProperty.getSourceTerm());
        } else {
            combinedTerm.addCase(termFactory.newSwitchCase(currentCase.getSelectorValue(), overrideProperty.getSourceTerm()));
        }
        if (buildContext.isDebug()) {
            buildContext.debug("* {0}: combined = {1}", mapProperty.getName(), TermDumper.dump(combinedTerm));
        }
    }

    /**
     * Saturation is computed before any case is processed, because processing guards every
     * property and updateSaturatedPropertyMap only counts unguarded ones. A case whose test fails
     * to type is skipped whole: its properties are neither guarded nor visited. The default test
     * is built from every case key.
     */
    public Object visitVariant(Variant variant) {
        trackVariant(variant);
        Collection<String> saturatedPropertyNames = getSaturatedPropertyNames(variant);
        Term selectorTerm = variant.getSelectorTerm();
        for (VariantCase variantCase : variant.getCases()) {
            Term caseTest = termLogic.caseEqualityTest(variantCase.getLocation(),
                                                       selectorTerm,
                                                       variantCase.getSelectorValue(),
                                                       buildContext);
            if (caseTest.isTyped()) processVariantCase(variantCase, caseTest);
        }
        VariantDefault variantDefault = variant.getDefault();
        if (variantDefault != null) {
            Term defaultTest = termLogic.switchDefaultTest(variantDefault.getLocation(),
                                                           selectorTerm,
                                                           variant.getCaseMap().keySet(),
                                                           buildContext);
            if (defaultTest.isTyped()) processVariantCase(variantDefault, defaultTest);
        }
        // Switch terms are completed only after every case has contributed. The current variant
        // and case are then cleared so that later top-level children skip style combination.
        finishCombinedProperties(variant);
        finishSaturatedProperties(saturatedPropertyNames);
        finishStyleTerms(variant);
        currentVariant = null;
        currentCase = null;
        return null;
    }

    /**
     * Inner style maps are emptied rather than removed, so names from earlier variants keep empty
     * maps and add nothing when finishStyleTerms runs.
     */
    private void trackVariant(Variant variant) {
        combinedPropertyTerms.clear();
        for (Map<String, SwitchTerm> combinedStyleTermMap : combinedStyleTerms.values()) {
            combinedStyleTermMap.clear();
        }
        currentVariant = variant;
    }

    private void trackVariantCase(VariantCase variantCase) {
        assert(currentVariant != null && (currentVariant.getCases().contains(variantCase) || currentVariant.getDefault().equals(variantCase)));
        currentCase = variantCase;
    }

    /**
     * The guard and validation guard are set before accept, because the visit compares and
     * combines guards that already include the case test.
     */
    private void processVariantCase(VariantCase variantCase, Term caseTest) {
        trackVariantCase(variantCase);
        for (Property property : variantCase.getPropertyMap().values()) {
            addGuard(caseTest, property);
            if (property.getStyle() != null) {
                addStyleValidationGuard(caseTest, property.getStyle());
            }
            property.accept(this);
        }
    }

    /**
     * Rewrites each validation as "!guard || term", so it holds trivially wherever the case does
     * not apply. Validations without a term are left alone.
     */
    private void addStyleValidationGuard(Term guard, Style style) {
        for (Validation validation : style.getValidations()) {
            if (validation.getValidationTerm() == null) {
                continue;
            }
            Term currentTerm = validation.getValidationTerm();
            // If (guard) => (currentTerm)
            // then (!guard) | currentTerm
            Term notGuard = termFactory.newNotTerm(validation.getLocation(), guard);
            Term combinedTerm = termFactory.newOrTerm(validation.getLocation(), notGuard, currentTerm);
            combinedTerm.calculateType(resolver, buildContext);
            validation.setValidationExpression(combinedTerm);
        }
    }

    /**
     * Conjoins the case test with any guard the property already had. For example, case test "kind
     * == 1" and guard "x > 0" become "kind == 1 && x > 0", typed at once; an unguarded property
     * just takes the case test.
     */
    private void addGuard(Term guard, Property property) {
        if (property.hasGuard()) {
            guard = termFactory.newAndTerm(property.getLocation(), guard, property.getGuardTerm());
            guard.calculateType(resolver, buildContext);
        }
        property.setGuardTerm(guard);
    }

    private void finishCombinedProperties(Variant variant) {
        for (Property combinedProperty : combinedPropertyTerms.keySet()) {
            finishCombinedProperty(variant, combinedProperty);
        }
    }

    private void finishStyleTerms(Variant variant) {
        for (Map.Entry<String, Map<String, SwitchTerm>> entry : combinedStyleTerms.entrySet()) {
            String propertyName = entry.getKey();
            Map<String, SwitchTerm> propertySwitchTerms = entry.getValue();
            for (Map.Entry<String, SwitchTerm> termEntry : propertySwitchTerms.entrySet()) {
                SwitchTerm switchTerm = termEntry.getValue();
                finishSwitchTerm(variant, switchTerm);
                if (buildContext.isDebug()) {
                    buildContext.debug("* finished style switch term for property \"{0}\", attribute \"{1}\" = {2}",
                            propertyName, termEntry.getKey(), TermDumper.dump(switchTerm));
                }
            }
        }
    }

    /**
     * Reads the switch from the value term of a derived property, or from the source term of a
     * source property, where combineValueTerms or combineSourceTerms installed it.
     */
    private void finishCombinedProperty(Variant variant, Property combinedProperty) {
        SwitchTerm switchTerm = null;
        if (combinedProperty.isDerived()) {
            switchTerm = (SwitchTerm) ((DerivedProperty) combinedProperty).getValueTerm();
        } else if (combinedProperty.isSource()) {
            switchTerm = (SwitchTerm) ((SourceProperty) combinedProperty).getSourceTerm();
        }
        finishSwitchTerm(variant, switchTerm);
        if (buildContext.isDebug()) {
            buildContext.debug("* {0}: finished = {1}", combinedProperty.getName(), TermDumper.dump(switchTerm));
        }
    }

    /**
     * The type is computed without requiring a default. Each variant case missing from the switch
     * gets the type's default value; for example, with cases A, B and C and a switch covering A
     * and B, C maps to the default. A default term is added if needed, then the switch is fully
     * typed.
     */
    private void finishSwitchTerm(Variant variant,
                                  SwitchTerm switchTerm) {
        Type switchType = switchTerm.getCalculatedTypeNoDefaultCheck(resolver, buildContext);
        Map<Literal, SwitchCase> caseMap = switchTerm.getCaseMap();
        for (VariantCase variantCase : variant.getCases()) {
            Literal caseSelector = variantCase.getSelectorValue();
            if (!caseMap.containsKey(caseSelector)) {
                Term defaultValue = getSwitchCaseDefaultValueTerm(switchType, variantCase.getLocation());
                if (defaultValue != null) {
                    switchTerm.addCase(termFactory.newSwitchCase(caseSelector, defaultValue));
                }
            }
        }
        if (switchTerm.getDefaultTerm() == null && switchTerm.needsDefault()) {
            VariantDefault variantDefault = variant.getDefault();
            Location location = variantDefault != null ? variantDefault.getLocation() : variant.getLocation();
            Term defaultValue = getSwitchCaseDefaultValueTerm(switchType, location);
            if (defaultValue != null) {
                switchTerm.setDefaultTerm(defaultValue);
            }
        }
        switchTerm.calculateType(resolver, buildContext);
    }

    /**
     * Reports an internal error when the type has no default value and returns null, so callers
     * skip adding that case.
     */
    private Term getSwitchCaseDefaultValueTerm(Type type, Location location) {
        Term defaultValue = type.getDefaultValue();
        if (defaultValue == null) {
            buildContext.error(location, "internal error building switch case default value term: no default value available for type \"{0}\"", type.getExpression());
        }
        return defaultValue;
    }

    /**
     * A name declared unguarded in every case of an exhaustive variant applies in all of them, so
     * the guard on the map declaration is removed.
     */
    private void finishSaturatedProperties(Collection<String> saturatedPropertyNames) {
        for (String name : saturatedPropertyNames) {
            type.getProperty(name).setGuardTerm(null);
        }
    }

    public static final String AdobePatentID_B935 = "AdobePatentID=\"B935\"";

    /**
     * A variant is exhaustive with a default, or with a finite selector type and as many cases as
     * its cardinality (for example two cases on a boolean). The running map is intersected over
     * all cases and the default. A notice is given for each name whose declarations were all
     * equal, but every remaining name is returned, including those mapped to null.
     */
    private Collection<String> getSaturatedPropertyNames(Variant variant) {
        // is variant exhaustive?
        Type selType = variant.getSelectorTerm().getType();
        if (variant.getDefault() != null
            || (selType.isFiniteType() && variant.getCases().size() == selType.getCardinality())) {
            // is any given property declared in every case?
            Map<String, Property> saturatedPropertyMap = null;
            for (VariantCase variantCase : variant.getCases()) {
                saturatedPropertyMap = updateSaturatedPropertyMap(saturatedPropertyMap, variantCase);
            }
            VariantDefault variantDefault = variant.getDefault();
            if (variantDefault != null) {
                saturatedPropertyMap = updateSaturatedPropertyMap(saturatedPropertyMap, variantDefault);
            }
            if (saturatedPropertyMap != null) {
                // some properties have "saturation": produce a notice
                for (Property property : saturatedPropertyMap.values()) {
                    if (property != null) {
                        buildContext.info(property.getLocation(),
                                "identical variant property declarations for \"{0}\" may be converted to a single invariant declaration",
                                property.getName());
                    }
                }
                return saturatedPropertyMap.keySet();
            }
        }
        return Collections.emptySet();
    }

    /**
     * The first call seeds the running map with the case's own map, so the first case intersects
     * with itself. A name survives only if it is declared unguarded here and is still in the
     * running map. Its value stays the declaration while equal declarations are seen and becomes
     * null otherwise. For example, case A declaring p and q and case B declaring p leave just p.
     */
    private Map<String, Property> updateSaturatedPropertyMap(
                              Map<String, Property> saturatedPropertyMap,
                              VariantCase variantCase) {
        if (saturatedPropertyMap == null) {
            saturatedPropertyMap = variantCase.getPropertyMap();
        }
        // An empty result makes every later call return empty too, so no names survive.
        Map<String, Property> result = Collections.emptyMap();
        for (Property property : variantCase.getProperties()) {
            if (!property.hasGuard() && saturatedPropertyMap.containsKey(property.getName())) {
                if (result.isEmpty()) {
                    // create result lazily
                    result = new LinkedHashMap<String, Property>();
                }
                Property mapProperty = saturatedPropertyMap.get(property.getName());
                if (mapProperty != null) {
                    result.put(property.getName(), property.equals(mapProperty) ? mapProperty : null);
                } else {
                    result.put(property.getName(), null);
                }
            }
        }
        return result;
    }

    /**
     * Properties of the inlined entity are checked against this type's property map, as if
     * declared here directly.
     */
    public Object visitInline(Inline inline) {
        for (Property property : inline.getEntity().getPropertyMap().values()) {
            property.accept(this);
        }
        return null;
    }

    /**
     * Sources, methods and filters have nothing to merge, so they are skipped.
     */
    public Object visitSource(Source source) {
        return null;
    }

    public Object visitMethod(Method method) {
        return null;
    }

    public Object visitFilter(Filter filter) {
        return null;
    }

}
