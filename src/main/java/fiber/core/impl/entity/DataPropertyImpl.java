/*
 * Models one data property of a structured type and drives it through staged building, with the
 * inherited build state gating each stage. The constructor turns blank mappedBy and default
 * strings into null. `parseTerms` parses the default value and style terms. `typeTerms` resolves
 * the declared type, checks length, unique and cardinality rules, coerces the default term and
 * links any mappedBy partner. `checkGuards` then completes core resolution. Each stage brackets
 * its work with `pushErrorCount`/`popErrorCount` on the `BuildContext` and moves the build state
 * forward only when that stage raised no errors.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.impl.term.PropertyReferenceCollector;
import fiber.core.impl.term.TermDumper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Keeps both the declared settings and the values derived from them during typing. The three
 * equality methods compare different subsets of these through `equalsHelper`.
 */
public class DataPropertyImpl extends AbstractProperty implements DataProperty {

    private final String mappedByExpression;
    private final boolean optional;
    private final boolean mutable;
    /**
     * Cardinality as declared; null means none was declared, and fixType then picks a default.
     */
    private DataProperty.AssociationCardinality cardinalityExpression = null;
    private final int length;
    private final String defaultValue;

    /**
     * Set only when every mappedBy check in fixMappingProperty passes; otherwise it stays null.
     */
    private DataProperty mappingProperty;
    /**
     * Starts as the parsed default value and is replaced by its coerced form once typing succeeds.
     */
    private Term defaultTerm;
    /**
     * Derived cardinality, filled in during typing from the declaration, from the default rules or
     * from the partner's cardinality. It stays null for non-entity types and whenever a
     * cardinality check fails.
     */
    protected DataProperty.AssociationCardinality cardinality = null;
    protected boolean unique;


    public DataPropertyImpl(Location location,
                            String name,
                            String typeExpression,
                            String mappedByExpression,
                            AssociationCardinality cardinality,
                            boolean optional,
                            boolean mutable,
                            boolean unique,
                            int length,
                            String styleName,
                            String defaultValue) {

        super(location, name, typeExpression, styleName);
        // A whitespace-only mappedBy is stored as null, so every later `mappedByExpression !=
        // null` test treats it as absent.
        if (mappedByExpression != null && mappedByExpression.trim().equals("")) {
            this.mappedByExpression = null;
        }
        else {
            this.mappedByExpression = mappedByExpression;
        }
        this.cardinalityExpression = cardinality;
        this.optional = optional;
        this.mutable = mutable;
        this.unique = unique;
        this.length = length;
        // Same normalization for the default, so a blank default makes hasDefaultValue false and
        // parseTerms skips parsing it.
        if (defaultValue != null && defaultValue.trim().equals("")) {
            this.defaultValue = null;
        }
        else {
            this.defaultValue = defaultValue;
        }
    }

    public boolean hasDeclaredType() {
        assert typeExpression != null : "data property without type expression";
        return this.type != null;
    }

    public DataProperty getMappedByProperty() {
        // The partner is known only after fixMappingProperty has run, so access before core
        // resolution is rejected.
        if (!coreResolutionComplete()) throw new IllegalStateException("not resolved");
        return mappingProperty;
    }

    /**
     * Finds the properties on the target entity that name this property as their mappedBy partner,
     * which is the reverse of getMappedByProperty.
     */
    public List<DataProperty> getMappingProperties() {
        if (!coreResolutionComplete()) throw new IllegalStateException("not resolved");
        List<DataProperty> mappingProperties = new ArrayList<DataProperty>();
        // Only an entity leaf type can point back. For other types the result is an empty list,
        // and every call builds a new list.
        if (getType().getLeafType().isEntity()) {
            Entity assocEntity = (Entity) this.getType().getLeafType();
            for (Property assocEntityProp : assocEntity.getAssociationProperties()) {
                if (assocEntityProp.isData()) {
                    DataProperty dataProperty = (DataProperty) assocEntityProp;
                    // This uses the full equals, so a match also needs the same build state, type
                    // and cardinality.
                    if (this.equals(dataProperty.getMappedByProperty())) {
                        mappingProperties.add((DataProperty) assocEntityProp);
                    }
                }
            }
        }
        return mappingProperties;
    }

    public String getMappedByExpression() {
        return mappedByExpression;
    }

    public boolean isViewChild() {
        return false;
    }

    public boolean isData() {
        return true;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isId() {
        return false;
    }

    public boolean isVersion() {
        return false;
    }

    public boolean isMutable() {
        return mutable;
    }

    public boolean isGenerated() {
        return false;
    }

    public int getLength() {
        return length;
    }

    public boolean hasDefaultValue() {
        return getDefaultValue() != null;
    }
    
    public String getDefaultValue() {
        return defaultValue;
    }
    
    public Term getDefaultValueTerm() {
        // defaultTerm is still null before parsing, so the state is checked rather than returning
        // a misleading null.
        if (!termsParsed()) throw new IllegalStateException("terms not yet parsed");
        return defaultTerm;
    }

    /**
     * The validator sees the property first. Because `&=` evaluates its right side every time, the
     * style is still validated after a failed property visit.
     */
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        boolean success = validator.visitDataProperty(this);
        // The style is validated here only when no style name was given but a style object is
        // present.
        if (getStyleName() == null  &&  getStyle() != null)  {
            success &= getStyle().acceptAnnotationValidator(validator);
        }
        return success;
    }

    public Object accept(StructuredTypeChildVisitor structuredTypeChildVisitor) {
        return structuredTypeChildVisitor.visitDataProperty(this);
    }

    public boolean parseTerms(final Resolver resolver, final BuildContext buildContext) {
        assert structureBuilt();

        // The pushed count isolates errors from this step, so earlier errors in the context do not
        // block the move to the parsed state.
        buildContext.pushErrorCount();
        if (defaultValue != null) {
            defaultTerm = resolver.parseTerm(defaultValue, location, buildContext);
        }

        parseStyleTerms(resolver, buildContext);

        if (buildContext.popErrorCount() == 0) {
            // terms parsed
            buildState = BUILD_STATE_PARSED;
        }

        // If errors occurred, the state stays unchanged and this returns false.
        return termsParsed();
    }

    /**
     * Already typed properties return at once. A failed attempt falls back to the parsed state, so
     * a later call tries typing again.
     */
    public boolean typeTerms(final Resolver resolver, final BuildContext buildContext) {
        // state 4 means typing is already in progress for this property
        if (buildState == 4) {
            // This is reached when fixType indirectly asks to type this same property again, for
            // example through a mappedBy partner whose own typing comes back here.
            buildContext.error(location, "data property \"{0}\" has ambiguous implicit type (self-dependent)", getName());
        } else if (!termsTyped()) {
            assert termsParsed();

            buildContext.pushErrorCount();
            // The in-progress marker has to be set before fixType, or re-entry could not be
            // detected.
            buildState = 4;
            fixType(resolver, buildContext);
            if (buildContext.popErrorCount() == 0) {
                buildState = BUILD_STATE_TYPED;
            }
            else {
                buildState = BUILD_STATE_PARSED;
            }
        }

        return termsTyped();
    }

    /**
     * Every check below runs only if the type expression resolved without errors. Otherwise `type`
     * may be unusable and the property stays untyped.
     */
    protected void fixType(final Resolver resolver, final BuildContext buildContext) {
        buildContext.pushErrorCount();
        this.type = resolver.resolveTypeExpression(this.typeExpression, location, buildContext);
        if (buildContext.popErrorCount() == 0) {
            // Length, void and generated checks form an else-if chain, so at most one of these
            // three errors is reported. For example, length 10 on an integer property reports only
            // the length error.
            if (this.length > 0 
                    && !this.type.isSubtypeOf(resolver.getBaseTypes().getStringType()) 
                    && !this.type.isSubtypeOf(resolver.getBaseTypes().getBlobType())) {
                buildContext.error(location, "length is only valid on string or blob type properties");
            }
            else if (type.isSubtypeOf(resolver.getBaseTypes().getVoidType())) {
                buildContext.error(location, type.getExpression() + " is not a valid property type");
            }
            else if (!isId() && !type.isNumericType() && isGenerated()) {
                buildContext.error(location, "non-numeric types may not be generated");
            }

            // These checks test the type itself and not its leaf, so a collection of entities gets
            // the collection error.
            if (unique) {
                if (type.isEntity()) {
                    buildContext.error(location, "only built-in types can be unique");
                }
                else if (type.isCollectionType()) {
                    buildContext.error(location, "a collection type cannot be unique");
                }
            }

            // Cardinality only applies to entity leaf types. When mappedBy is set, this block is
            // skipped and fixMappingProperty derives the cardinality instead.
            if (!this.type.getLeafType().isEntity()) {
                if (this.cardinalityExpression != null) {
                    buildContext.error(location, "built-in types can not specify cardinality");
                }
            }
            else if (this.mappedByExpression == null) {
                if (this.cardinalityExpression == null) {
                    // Defaults: a persistent entity gives MANY_TO_MANY for a collection and
                    // MANY_TO_ONE for a single value. A non-persistent entity gives ONE_TO_MANY or
                    // ONE_TO_ONE.
                    if (this.type.getLeafType().isPersistentEntity()) {
                        this.cardinality = this.type.isCollectionType() ? AssociationCardinality.MANY_TO_MANY
                                : AssociationCardinality.MANY_TO_ONE;
                    }
                    else {
                        cardinality = type.isCollectionType() ? AssociationCardinality.ONE_TO_MANY
                                : AssociationCardinality.ONE_TO_ONE;
                    }
                }
                else {
                    // Declared values are checked in order. A collection may not use ONE_TO_ONE or
                    // MANY_TO_ONE, a single value may not use ONE_TO_MANY or MANY_TO_MANY, and a
                    // non-persistent target may not use either MANY_ form. Only a declaration that
                    // passes all three is copied.
                    if (this.type.isCollectionType()
                            && (cardinalityExpression == AssociationCardinality.ONE_TO_ONE || cardinalityExpression == AssociationCardinality.MANY_TO_ONE)) {
                        buildContext.error(location, "a collection type can not have a cardinality of one-to-one or many-to-one");
                    }
                    else if (!type.isCollectionType() &&
                            (cardinalityExpression == AssociationCardinality.ONE_TO_MANY ||
                                    cardinalityExpression == AssociationCardinality.MANY_TO_MANY)) {
                        buildContext.error(location, "one-to-many and many-to-many cardinality is only allowed on collection-typed properties");
                    }
                    else if (type.getLeafType().isNonPersistentEntity() &&
                            (cardinalityExpression == AssociationCardinality.MANY_TO_ONE ||
                                    cardinalityExpression == AssociationCardinality.MANY_TO_MANY)) {
                        buildContext.error(location, "many-to-one and many-to-many cardinality is only allowed on properties whose type is a persistent Entity");
                    }
                    else {
                        cardinality = cardinalityExpression;
                    }
                }
            }

            // calculateType reports success. When it fails, the default gets no coercion and no
            // reference warning.
            if (this.defaultTerm != null && defaultTerm.calculateType(resolver, buildContext)) {
                if (!defaultTerm.getType().canCoerceTo(this.type)) {
                    buildContext.error(location, "type \"{0}\" of default expression \"{1}\" is incompatible with declared type \"{2}\"",
                            defaultTerm.getType().getExpression(), TermDumper.dump(defaultTerm), type.getExpression());
                }
                else {
                    // The stored term is replaced by its coerced form, so later guard checks see a
                    // term of the property's own type.
                    defaultTerm = defaultTerm.asType(this.type);
                }

                // A default that reads other properties is allowed but only warned about. The
                // names are comma-joined in set iteration order, for example "a,b".
                final Set<PropertyReference> propertyReferences = new PropertyReferenceCollector().collect(defaultTerm);
                if (propertyReferences.size() > 0) {
                    boolean first = true;
                    final StringBuilder names = new StringBuilder();
                    for (PropertyReference reference: propertyReferences) {
                        if (!first) names.append(',');
                        names.append(reference.getPropertyName());
                        first = false;
                    }
                    buildContext.warn(this.location, "default expression references other properties ({0}), which may produce unexpected results", names);
                }
            }

            // Linking runs last, after this property's own cardinality handling, so the partner's
            // cardinality can override it.
            fixMappingProperty(resolver, buildContext);
        }
    }

    /**
     * The partner's type is needed before its cardinality can be read, so the partner may be typed
     * here on demand.
     */
    protected void fixMappingProperty(final Resolver resolver, final BuildContext buildContext) {
        assert type != null;
        if (mappedByExpression != null) {
            // The error is raised when the property is not marked mutable.
            if (!isMutable()) {
                buildContext.error(location, "mutability is meaningless on mappedBy properties");
            }

            if (!type.getLeafType().isPersistentEntity()) {
                buildContext.error(location, "only properties typed as persistent entities can specify a mappedBy property");
            }
            else {
                // The mappedBy name is looked up as a property of the target entity, and the
                // message quotes the raw typeExpression.
                final Property mappingProp = ((Entity) type.getLeafType()).getProperty(mappedByExpression);
                if (mappingProp == null) {
                    buildContext.error(location, "mapping property \"{0}\" not found on type \"{1}\"", mappedByExpression, typeExpression);
                }
                else {
                    // Typing the partner on demand can recurse back into this property. typeTerms
                    // then reports the self-dependency instead of looping.
                    if (!mappingProp.termsTyped()) {
                        mappingProp.typeTerms(resolver, buildContext);
                    }
                    // If the partner could not be typed, nothing more is reported here, because
                    // its own typing already logged the errors.
                    if(mappingProp.termsTyped()) {
                        // The partner must be a data property whose leaf type is the resolver's
                        // ambient entity, that is, it must point back at the entity that holds
                        // this property.
                        if(mappingProp.isData() && resolver.getAmbientEntity().equals(mappingProp.getType().getLeafType())) {
                            if(((DataProperty) mappingProp).getMappedByExpression() != null) {
                                buildContext.error(location, "mapped property must not be mappedBy another mapped property");
                            }
                            else {
                                // The owning side's cardinality decides whether this side may be a
                                // collection and what its own cardinality is.
                                final DataProperty.AssociationCardinality mappedCardinality = ((DataProperty) mappingProp).getAssociationCardinality();

                                if(DataProperty.AssociationCardinality.ONE_TO_MANY == mappedCardinality) {
                                    buildContext.error(location, "the owning side of a bidirectional association cannot have cardinality one-to-many");
                                }
                                else if(type.isCollectionType() && DataProperty.AssociationCardinality.ONE_TO_ONE == mappedCardinality) {
                                    buildContext.error(location, "mapped property cannot be a collection if its mappedBy property cardinality attribute is one-to-one");
                                }
                                else if(!type.isCollectionType() && (DataProperty.AssociationCardinality.MANY_TO_ONE == mappedCardinality|| AssociationCardinality.MANY_TO_MANY == mappedCardinality)) {
                                    buildContext.error(location, "mapped property must be a collection if its mappedBy property cardinality attribute is many-to-one or many-to-many");
                                }
                                else {
                                    // A MANY_TO_ONE owner makes this side ONE_TO_MANY, for example
                                    // Order.customer MANY_TO_ONE gives Customer.orders
                                    // ONE_TO_MANY. ONE_TO_ONE and MANY_TO_MANY are copied
                                    // unchanged.
                                    if (DataProperty.AssociationCardinality.ONE_TO_MANY == mappedCardinality) {
                                        cardinality = DataProperty.AssociationCardinality.MANY_TO_ONE;
                                    }
                                    else if (DataProperty.AssociationCardinality.MANY_TO_ONE == mappedCardinality) {
                                        cardinality = AssociationCardinality.ONE_TO_MANY;
                                    }
                                    else {
                                        cardinality = mappedCardinality;
                                    }
                                    mappingProperty = (DataProperty) mappingProp;
                                }
                            }
                        }
                        else {
                            buildContext.error(location, "mappedBy property must be a data property and its type must be the parent entity of the mapped property");
                        }
                    }
                }
            }
        }
    }

    public boolean checkGuards(Resolver resolver, final BuildContext buildContext) {
        assert termsTyped();
        if (buildContext.isDebug()) buildContext.debug(location, "*** DataPropertyImpl(\"{0}\").checkGuards ***", this.name);
        // The checks short-circuit in order. First the guard term is checked with no enclosing
        // guard, then the default term under the guard, then the style's guards if a style exists.
        if (resolver.checkGuardSatisfaction(buildContext, null, guardTerm)
                && resolver.checkGuardSatisfaction(buildContext, guardTerm, defaultTerm)
                && (style == null || style.checkGuards(resolver, buildContext))) {
            // Core resolution completes only when all checks pass. Until then the accessors that
            // need it keep throwing.
            completeCoreResolution(resolver);
        }

        return guardsChecked();
    }

    /**
     * Strictest comparison: declared fields plus build state, resolved type, mapping partner,
     * derived cardinality, guard term and styles.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        final DataPropertyImpl that = (DataPropertyImpl) object;
        return equalsHelper(that, true, true);
    }

    /**
     * Compares only declared fields and styles, ignoring build progress. It suits comparing
     * declarations before or during resolution.
     */
    public boolean unresolvedEquals(Declaration declaration) {
        if (this == declaration) {
            return true;
        }
        if (declaration == null || getClass() != declaration.getClass()) {
            return false;
        }
        final DataPropertyImpl that = (DataPropertyImpl) declaration;
        return equalsHelper(that, false, true);
    }

    /**
     * Includes build state and resolved values but skips the guard term and styles.
     */
    public boolean equalsModuloTermsAndStyles(Property property) {
        if (this == property) {
            return true;
        }

        if (property == null || getClass() != property.getClass()) {
            return false;
        }

        final DataPropertyImpl that = (DataPropertyImpl) property;

        return equalsHelper(that, true, false);
    }

    protected boolean equalsHelper(DataPropertyImpl that,
                                   final boolean includeBuildResolution,
                                   final boolean includeTermsAndStyle) {

        if (includeBuildResolution) {
            if (this.buildState != that.buildState) return false;

            // Guard comparison is part of the resolution block, so it is skipped whenever build
            // resolution is excluded, even if terms are included.
            if (includeTermsAndStyle && (guardTerm != null ? !guardTerm.equals(that.guardTerm) : that.guardTerm != null)) return false;

            if (type != null ? !type.equals(that.type) : that.type != null) return false;

            // This comparison can recurse through the partner's own equals, and with it the
            // partner's mapping property.
            if (mappingProperty != null ? !mappingProperty.equals(that.mappingProperty) : that.mappingProperty != null)
                return false;
            if (this.cardinality != null ? this.cardinality != that.cardinality : that.cardinality != null) return false;
        }

        // Declared fields are compared in every mode.
        if (!this.name.equals(that.name)) return false;

        if (!this.typeExpression.equals(that.typeExpression)) return false;

        if (mappedByExpression != null ? !mappedByExpression.equals(that.mappedByExpression) : that.mappedByExpression != null) return false;

        if (this.optional != that.optional) return false;

        if (this.mutable != that.mutable) return false;

        if (this.cardinalityExpression != that.cardinalityExpression) return false;

        if (this.length != that.length) return false;

        if (includeTermsAndStyle) {
            if (!areStylesEqual(that)) return false;
        }

        return true;
    }

    /**
     * Combines each field with a multiplier of 29. The derived cardinality adds 0 until typing
     * sets it, so the hash can change once the property is typed.
     */
    public int hashCode() {
        int result;
        result = name.hashCode();
        result = 29 * result + typeExpression.hashCode();
        result = 29 * result + (mappedByExpression != null ? mappedByExpression.hashCode() : 0);
        result = 29 * result + (optional ? 1 : 0);
        result = 29 * result + (mutable ? 1 : 0);
        result = 29 * result + (cardinality != null ? cardinality.hashCode() : 0);
        result = 29 * result + length;
        result = 29 * result + (styleName != null ? styleName.hashCode() : 0);
        return result;
    }

    public DataProperty.AssociationCardinality getAssociationCardinality() {
        // Before typing, cardinality would not yet be derived. Afterwards it is still null for
        // non-entity types and when a cardinality check failed.
        if (!termsTyped()) throw new IllegalStateException("terms not yet typed");
        return cardinality;
    }

    /**
     * The raw declaration, available at any stage and possibly null. getAssociationCardinality
     * holds the derived value.
     */
    public AssociationCardinality getCardinalityExpression() {
        return cardinalityExpression;
    }
}
