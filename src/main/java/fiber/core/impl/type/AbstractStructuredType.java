/*
 * Models a named structured type that holds an ordered list of child declarations and resolves
 * them in stages, recording progress in buildState: 2 once buildStructure succeeds, 3 after
 * parseTerms, 5 after typeTerms, 6 after checkGuards, and 7 once annotation validation passes. The
 * stages must run in that order, and asserts check each precondition. Each stage pushes this type
 * as the resolver scope around its work on the children. The maps of properties, methods and
 * filters, the synthetic children, and a lazily filled cache of derived collections all live only
 * until unresolve() resets them to state 0. Any change to the children or the name calls
 * unresolve().
 */
package fiber.core.impl.type;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.NamedDeclaration;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.impl.AnnotationsImpl;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.entity.PropertyMapFinisher;
import fiber.core.impl.entity.StructuredTypeChildMapBuilder;
import fiber.core.util.IterableUtil;
import fiber.core.util.NameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

abstract public class AbstractStructuredType extends AbstractType implements StructuredType
{
    /**
     * Holds the annotation groups for this type; the annotation methods below forward to it and
     * then call annotationsChanged() where the data changed.
     */
    protected final Annotations annotations;
    protected final Location location;
    /**
     * Filled by the build steps and emptied by unresolve(); a LinkedHashMap, so values() iterates
     * in insertion order.
     */
    protected final LinkedHashMap<String, Filter> filterMap;
    protected final LinkedHashMap<String, Method> methodMap;
    protected final LinkedHashMap<String, Property> propertyMap;

    protected final List<StructuredTypeChild> childList;
    /**
     * Children added by the build steps and not declared directly; unresolve() clears them, while
     * childList survives.
     */
    protected final ArrayList<StructuredTypeChild> syntheticChildList;

    /**
     * An IdentityHashMap, so keys match by reference. Keys are the static predicate objects,
     * compile-time string literals (interned by Java, so always the same reference), or explicitly
     * interned strings. A string key built at run time without intern() would miss on every
     * lookup.
     */
    protected Map cachedCollections;    // Map<Object, Object>
                        // assumes that once cached, the results are immutable and will not change.

    protected int buildState;

    protected static final String STRUCTURE_NOT_BUILT = "structure not built";
    protected static final String UNCHECKED = "unchecked";
    protected static final String REDUNDANT_CAST = "RedundantCast";

    /**
     * Stays false after any failing annotation validator until unresolve() resets it to true.
     */
    protected boolean annotationsValid = true;

    public AbstractStructuredType(Location location, String name)
    {
        super(name);
        this.annotations = new AnnotationsImpl();
        this.location = location;
        this.filterMap = new LinkedHashMap<String, Filter>();
        this.methodMap = new LinkedHashMap<String, Method>();
        this.propertyMap = new LinkedHashMap<String, Property>();
        this.buildState = 0;
        this.cachedCollections = new IdentityHashMap();
        this.childList = new ArrayList<StructuredTypeChild>();
        this.syntheticChildList = new ArrayList<StructuredTypeChild>();
    }

    public Location getLocation()
    {
        return this.location;
    }

    public String getName()
    {
        return this.getExpression();
    }

    /**
     * Renaming invalidates every resolved stage, so the name is replaced only after the maps and
     * caches are cleared.
     */
    public void setName(String name)
    {
        this.unresolve();
        this.expression = name;
    }

    public boolean isEntity()
    {
        return false;
    }

    public boolean isService()
    {
        return false;
    }

    public boolean isStyle()
    {
        return false;
    }

    public boolean isView()
    {
        return false;
    }

    public boolean isStructuredType()
    {
        return true;
    }

    // --------------------------------------------------------------------
    // StructuredType child support
    // --------------------------------------------------------------------

    public List<StructuredTypeChild> getTypeChildren()
    {
        return this.childList;
    }

    /**
     * Returns null instead of throwing when pos is out of range; for example, with three children,
     * pos 3 or -1 yields null.
     */
    public StructuredTypeChild getChildByPosition(int pos)
    {
        StructuredTypeChild result = null;

        if (pos >= 0 && pos < this.childList.size())
        {
            result = this.childList.get(pos);
        }

        return result;
    }

    /**
     * Returns the first named child whose name equals the argument. Unnamed children are skipped,
     * and null means no match.
     */
    public StructuredTypeChild getChildByName(String name)
    {
        StructuredTypeChild result = null;

        for (StructuredTypeChild child : this.childList)
        {
            if (child instanceof NamedDeclaration)
            {
                if (((NamedDeclaration)child).getName().equals(name))
                {
                    result = child;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * location must not be null, because equals is called on it. Children are compared in list
     * order and the first match wins.
     */
    public StructuredTypeChild getChildByLocation(Location location)
    {
        StructuredTypeChild result = null;

        for (StructuredTypeChild child : this.childList)
        {
            if (location.equals(child.getLocation()))
            {
                result = child;
                break;
            }
        }

        return result;
    }

    public StructuredTypeChild addChild(StructuredTypeChild child)
    {
        return this.addChildAtPosition(childList.size(), child);
    }

    /**
     * pos may equal the list size, which appends: with three children, pos 3 appends and pos 4
     * returns null, leaving the list and build state untouched. A successful insert drops the type
     * back to state 0.
     */
    public StructuredTypeChild addChildAtPosition(int pos, StructuredTypeChild child)
    {
        StructuredTypeChild result = null;

        if (pos >= 0 && pos <= this.childList.size())
        {
            this.unresolve();
            this.childList.add(pos, child);
            result = child;
        }

        return result;
    }

    /**
     * The null check means a stored null element is removed without resetting the build state.
     */
    public StructuredTypeChild removeChildByPosition(int pos)
    {
        StructuredTypeChild result = null;

        if (pos >= 0 && pos < this.childList.size())
        {
            result = this.childList.remove(pos);

            if (result != null)
            {
                this.unresolve();
            }
        }

        return result;
    }

    /**
     * Only the first matching named child is removed; unresolve() runs before the iterator
     * removal, and only when a match exists.
     */
    public StructuredTypeChild removeChildByName(String name)
    {
        StructuredTypeChild result = null;

        Iterator<StructuredTypeChild> iter = this.childList.iterator();
        while (iter.hasNext())
        {
            StructuredTypeChild child = iter.next();

            if (child instanceof NamedDeclaration)
            {
                if (((NamedDeclaration)child).getName().equals(name))
                {
                    this.unresolve();
                    iter.remove();
                    result = child;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Like removeChildByName, but matches on location; location must be non-null.
     */
    public StructuredTypeChild removeChildByLocation(Location location)
    {
        StructuredTypeChild result = null;

        Iterator<StructuredTypeChild> iter = this.childList.iterator();
        while (iter.hasNext())
        {
            StructuredTypeChild child = iter.next();

            if (location.equals(child.getLocation()))
            {
                this.unresolve();
                iter.remove();
                result = child;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the live list, so callers see it emptied by the next unresolve().
     */
    public List<StructuredTypeChild> getSyntheticChildList()
    {
        return this.syntheticChildList;
    }

    // --------------------------------------------------------------------

    public boolean buildStructure(Resolver resolver, BuildContext buildContext)
    {
        this.unresolve();

        buildContext.pushErrorCount();

        resolver.pushTypeScope(this);

        for (StructuredTypeChild child : this.childList)
        {
            child.buildStructure(resolver, buildContext);
        }

        // Skipping the map builder on earlier errors leaves the property, method and filter maps
        // empty.
        if (buildContext.getCurrentErrorCount() == 0)
        {
            StructuredTypeChildMapBuilder builder = new StructuredTypeChildMapBuilder(this, resolver, buildContext);
            builder.build();
        }

        for (StructuredTypeChild child : this.syntheticChildList)
        {
            child.buildStructure(resolver, buildContext);
        }

        if (buildContext.popErrorCount() == 0)
        {
            // State 2 is set before validation so that validation code may call accessors such as
            // getProperties, which throw below state 2.
            this.buildState = 2;

            if (!this.validateLocalDefinition(buildContext))
            {
                // A name failure undoes the build, so structureBuilt() reports false to the
                // caller.
                this.unresolve();
            }
        }

        resolver.popScope();

        return this.structureBuilt();
    }

    /**
     * Brackets its own error count so only errors from this validation decide the result.
     */
    protected boolean validateLocalDefinition(BuildContext buildContext)
    {
        buildContext.pushErrorCount();
        this.validateName(buildContext);
        return buildContext.popErrorCount() == 0;
    }

    protected void validateName(BuildContext buildContext)
    {
        // Names are checked against the ENTITY name rules even for subclasses that are not
        // entities.
        if (!NameUtil.isValidName(this.getName(), NameUtil.NameType.ENTITY))
        {
            buildContext.error(this.location, "\"{0}\" is not a valid entity or view name, it must begin with a capital letter and contain only letters, numbers or underscores", this.getName());
        }
    }

    public boolean structureBuilt()
    {
        return this.buildState >= 2;
    }

    /**
     * Requires state 2. Parses declared and then synthetic children inside this type's scope, and
     * reaches state 3 only if none of them reported an error.
     */
    public boolean parseTerms(Resolver resolver, BuildContext buildContext)
    {
        assert(this.structureBuilt());

        buildContext.pushErrorCount();

        resolver.pushTypeScope(this);

        for (StructuredTypeChild child : this.childList)
        {
            child.parseTerms(resolver, buildContext);
        }

        for (StructuredTypeChild child : this.syntheticChildList)
        {
            child.parseTerms(resolver, buildContext);
        }

        resolver.popScope();

        if (buildContext.popErrorCount() == 0)
        {
            this.buildState = 3;
        }

        return this.termsParsed();
    }

    public boolean termsParsed()
    {
        return this.buildState >= 3;
    }

    /**
     * For subclasses that run their own parse steps: it pops an error count, so a matching
     * pushErrorCount must come first. It sets state 3 when that bracket counted no errors.
     */
    protected boolean completeParseTerms(BuildContext buildContext)
    {
        if (buildContext.popErrorCount() == 0)
        {
            this.buildState = 3;
        }

        return termsParsed();
    }

    /**
     * Requires state 3. Types the declared children and each property style, then the synthetic
     * children only while no errors have been counted. After leaving the type scope it runs the
     * property map finisher, again only with no errors, and reaches state 5 when the whole bracket
     * stayed clean.
     */
    public boolean typeTerms(Resolver resolver, BuildContext buildContext)
    {
        assert(this.termsParsed());

        if (buildContext.isDebug())
        {
            buildContext.debug(this.location, "*** AbstractStructuredType(\"{0}\").typeTerms ***", this.getName());
        }

        buildContext.pushErrorCount();

        resolver.pushTypeScope(this);

        for (StructuredTypeChild child : childList)
        {
            child.typeTerms(resolver, buildContext);
        }

        // type Property style expressions. 
        // Not using getNonDerivedProperties() since we want to look at all props including 
        // explicit and shallow constraints
        // however this can access the unresolved propertyMap so will call getProperties()
        for (Property property : this.getProperties())
        {
            if (property.getStyle() != null)
            {
                // Each style is typed in a scope tied to its property, so references inside the
                // style resolve against that property.
                resolver.pushStyleValidationScope(property);
                property.getStyle().typeTerms(resolver, buildContext);
                resolver.popScope();
            }
        }

        // Only type synthetic child terms if there are no prior errors. This may avoid
        // additional error messages in some scenarios.
        if (buildContext.getCurrentErrorCount() == 0)
        {
            for (StructuredTypeChild child : syntheticChildList)
            {
                child.typeTerms(resolver, buildContext);
            }
        }
        resolver.popScope();

        if (buildContext.getCurrentErrorCount() == 0)
        {
            // Runs after the scope is popped and only on an error-free pass, so the finisher never
            // sees maps from a failed typing step.
            new PropertyMapFinisher(this, resolver, buildContext).finish();
        }

        if (buildContext.popErrorCount() == 0)
        {
            this.buildState =  5;
        }

        return this.termsTyped();
    }

    public boolean termsTyped()
    {
        return this.buildState >= 5;
    }

    /**
     * Requires state 5. Checks guards on all properties, methods, filters and variants. On success
     * it stops at state 6 when the model has annotation validators, which must still run;
     * otherwise it goes straight to 7.
     */
    public boolean checkGuards(Resolver resolver, BuildContext buildContext)
    {
        assert(this.termsTyped());

        if (buildContext.isDebug())
        {
            buildContext.debug(this.location, "*** AbstractStructuredType(\"{0}\").checkGuards ***", this.getName());
        }

        buildContext.pushErrorCount();

        this.iterateMapsAndCheckGuards(resolver, buildContext);
        for (Variant variant : getVariants())
        {
            variant.checkGuards(resolver, buildContext);
        }

        if (buildContext.popErrorCount() == 0)
        {
            this.buildState = (resolver.getModel().getAnnotationValidators().size() > 0 ? 6 : 7);
        }

        return this.coreResolutionComplete();
    }

    /**
     * Protected so subclasses can widen the set of members checked; the property, method and
     * filter accessors throw below state 2.
     */
    protected void iterateMapsAndCheckGuards(Resolver resolver, BuildContext buildContext)
    {
        for (Property property : this.getProperties())
        {
            property.checkGuards(resolver, buildContext);
        }

        for (Method method : this.getMethods())
        {
            method.checkGuards(resolver, buildContext);
        }

        for (Filter filter : this.getFilters())
        {
            filter.checkGuards(resolver, buildContext);
        }
    }

    public boolean guardsChecked()
    {
        return this.buildState >= 6;
    }


    /**
     * Uses the same threshold as guardsChecked(): state 6 covers both guards passed and
     * annotations still pending.
     */
    public boolean coreResolutionComplete()
    {
        return this.buildState >= 6;
    }

    public boolean annotationsValidated()
    {
        return this.buildState >= 7;
    }

    public boolean isResolved()
    {
        return this.buildState >= 7;
    }

    /**
     * Returns the live map without the structure check that getProperty applies, so before a build
     * it is simply empty.
     */
    public Map<String, Property> getPropertyMap()
    {
        return this.propertyMap;
    }

    /**
     * Throws IllegalStateException below state 2; returns null for an unknown name.
     */
    public Property getProperty(String name)
    {
        if (!this.structureBuilt())
        {
            throw new IllegalStateException(STRUCTURE_NOT_BUILT);
        }

        return this.propertyMap.get(name);
    }

    public DerivedProperty getDerivedProperty(String name)
    {
        Property property = getProperty(name);
        // Returns null both for a missing name and for a property that is not derived.
        return (property != null) && property.isDerived() ? (DerivedProperty) property : null;
    }

    public Constraint getConstraint(String name)
    {
        Property property = getProperty(name);
        return (property != null) && property.isDerived() && ((DerivedProperty) property).isConstraint() ? (Constraint) property : null;
    }

    /**
     * Computed on first use from getProperties(), so it throws below state 2, then cached under
     * the predicate object until unresolve(). Later calls return the same collection.
     */
    public Collection<Property> getAlwaysAvailableProperties()
    {
        @SuppressWarnings(UNCHECKED)
        Collection<Property> alwaysAvailableProperties = (Collection<Property>)cachedCollections.get(this.isAlwaysAvailableProperty);

        if (alwaysAvailableProperties == null)
        {
            alwaysAvailableProperties = IterableUtil.filterCollection(getProperties(), this.isAlwaysAvailableProperty);
            cachedCollections.put(this.isAlwaysAvailableProperty, alwaysAvailableProperties);
        }

        return alwaysAvailableProperties;
    }

    public Collection<Property> getGuardedProperties()
    {
        @SuppressWarnings(UNCHECKED)
        Collection<Property> guardedProperties = (Collection<Property>)cachedCollections.get(this.isGuardedProperty);

        if (guardedProperties == null)
        {
            guardedProperties = IterableUtil.filterCollection(getProperties(), this.isGuardedProperty);
            cachedCollections.put(this.isGuardedProperty, guardedProperties);
        }

        return guardedProperties;
    }

    /**
     * getConstraints filters this cached result, so the two caches are filled together.
     */
    public Collection<DerivedProperty> getDerivedProperties()
    {
        @SuppressWarnings(UNCHECKED)
        Collection<DerivedProperty> derivedProperties = (Collection<DerivedProperty>)cachedCollections.get(this.isDerivedProperty);

        if (derivedProperties == null)
        {
            derivedProperties = IterableUtil.filterCollection(getProperties(), isDerivedProperty);
            cachedCollections.put(this.isDerivedProperty, derivedProperties);
        }

        return derivedProperties;
    }

    /**
     * Built from getDerivedProperties(), so a first call here also fills the derived-property
     * cache; the cast to Constraint assumes every derived property reporting isConstraint() is
     * one.
     */
    public Collection<Constraint> getConstraints()
    {
        @SuppressWarnings(UNCHECKED)
        Collection<Constraint> constraints = (Collection<Constraint>)cachedCollections.get(isConstraint);

        if (constraints == null)
        {
            constraints = IterableUtil.filterCollection(getDerivedProperties(), isConstraint);
            cachedCollections.put(this.isConstraint, constraints);
        }

        return constraints;
    }

    /**
     * Unlike the property queries, this reads childList directly, so it does not throw before the
     * structure is built. Whatever it caches before a build stays until the next unresolve().
     */
    public Collection<Variant> getVariants()
    {
        @SuppressWarnings(UNCHECKED)
        Collection<Variant> variants = (Collection<Variant>)cachedCollections.get(isVariant);
        if (variants == null)
        {
            variants = IterableUtil.filterCollection(getTypeChildren(), isVariant);
            cachedCollections.put(isVariant, variants);
        }

        return variants;
    }
    private static final Predicate<StructuredTypeChild> isVariant = new Predicate<StructuredTypeChild>()
    {
        public boolean evaluate(StructuredTypeChild object)
        {
            return object.isVariant();
        }
    };

    /**
     * The cached result holds properties whose declared type reports itself as a collection type.
     */
    public Collection<Property> getCollectionProperties()
    {
        @SuppressWarnings(UNCHECKED)
        Collection<Property> properties = (Collection<Property>) cachedCollections.get(isCollectionProperty);

        if (properties == null)
        {
            properties = IterableUtil.filterCollection(getProperties(), isCollectionProperty);
            cachedCollections.put(isCollectionProperty, properties);
        }

        return properties;
    }

    private static final Predicate<Property> isCollectionProperty = new Predicate<Property>()
    {
        public boolean evaluate(Property object)
        {
            return object.getType().isCollectionType();
        }
    };

    public Map<String, Method> getMethodMap()
    {
        return this.methodMap;
    }

    /**
     * Throws IllegalStateException below state 2; null for an unknown name.
     */
    public Method getMethod(String name)
    {
        if (!this.structureBuilt())
        {
            throw new IllegalStateException(STRUCTURE_NOT_BUILT);
        }

        return methodMap.get(name);
    }

    public Collection<Method> getMethods()
    {
        if (!this.structureBuilt())
        {
            throw new IllegalStateException(STRUCTURE_NOT_BUILT);
        }

        return this.methodMap.values();
    }

    public Map<String, Filter> getFilterMap()
    {
        return this.filterMap;
    }

    @Override
    public Filter getFilter(String name)
    {
        return getFilter(name, Filter.Kind.ALL);
    }

    /**
     * Returns the filter when kind is ALL, when no filter has that name, or when its implicitness
     * matches kind. For example, an implicit filter asked for with DECLARED yields null, while the
     * same filter with IMPLICIT or ALL is returned.
     */
    public Filter getFilter(String name, Filter.Kind kind)
    {
        if (!this.structureBuilt())
        {
            throw new IllegalStateException("Cannot access filters before entity structure is built.");
        }

        Filter filter = filterMap.get(name);

        return kind.equals(Filter.Kind.ALL) || filter == null || !(filter.isImplicit() && kind.equals(Filter.Kind.DECLARED) ||
                !filter.isImplicit() && kind.equals(Filter.Kind.IMPLICIT)) ? filter : null;
    }

    public Collection<Filter> getFilters()
    {
        return getFilters(Filter.Kind.ALL);
    }

    /**
     * ALL returns the live map view without caching. DECLARED and IMPLICIT are filtered once and
     * cached under an interned key such as the string for getFilters(DECLARED); intern() makes
     * repeated calls produce the same reference for the identity map.
     */
    public Collection<Filter> getFilters(Filter.Kind kind)
    {
        if (!this.structureBuilt())
        {
            throw new IllegalStateException("Cannot access filters before entity structure is built.");
        }

        String key = ("getFilters(" + kind + ")").intern();
        @SuppressWarnings(UNCHECKED)
        Collection<Filter> filters = (Collection<Filter>) cachedCollections.get(key);

        switch (kind)
        {
            case ALL:
            {
                return this.filterMap.values();
            }

            case DECLARED:
            {
                if (filters == null)
                {
                    filters = IterableUtil.filterCollection(this.filterMap.values(), this.isFilterDeclared);
                    cachedCollections.put(key, filters);
                }
                return filters;
            }

            case IMPLICIT:
            {
                if (filters == null)
                {
                    filters = IterableUtil.filterCollection(this.filterMap.values(), this.isFilterImplicit);
                    cachedCollections.put(key, filters);
                }
                return filters;
            }
        }

        assert (false);
        return null;
    }

    private static final Predicate<Filter> isFilterImplicit = new Predicate<Filter>()
    {
        public boolean evaluate(Filter object)
        {
            return object.isImplicit();
        }
    };

    private static final Predicate<Filter> isFilterDeclared = new Predicate<Filter>()
    {
        public boolean evaluate(Filter object)
        {
            return !object.isImplicit();
        }
    };

    // --------------------------------------------------------------------
    // Annotations
    // --------------------------------------------------------------------

    public void setAnnotationItem(String group, String name, String value)
    {
        this.annotations.setAnnotationItem(group, name, value);
        this.annotationsChanged();
    }

    public String getAnnotationItem(String group, String name)
    {
        return this.annotations.getAnnotationItem(group, name);
    }

    /**
     * Only an actual removal, signalled by a non-null return, triggers annotationsChanged().
     */
    public String removeAnnotationItem(String group, String name)
    {
        String removed = this.annotations.removeAnnotationItem(group, name);
        if (removed != null)
        {
            this.annotationsChanged();
        }
        return removed;
    }

    public Map<String, String> getAnnotationGroup(String group)
    {
        return this.annotations.getAnnotationGroup(group);
    }

    public void setAnnotationGroup(String group, Map<String, String> map)
    {
        this.annotations.setAnnotationGroup(group, map);
        this.annotationsChanged();
    }

    public Map<String, String> removeAnnotationGroup(String group)
    {
        Map<String, String> removed = this.annotations.removeAnnotationGroup(group);
        if (removed != null)
        {
            this.annotationsChanged();
        }

        return removed;
    }

    public Map<String, Map<String, String>> getAnnotationGroups()
    {
        return this.annotations.getAnnotationGroups();
    }

    public Set<String> getAnnotationGroupNames()
    {
        return this.annotations.getAnnotationGroupNames();
    }

    /**
     * Drops a fully resolved type back to state 6 so only annotation validation reruns. Lower
     * states are left alone, because the later stages will reach annotation validation anyway.
     */
    protected void annotationsChanged()
    {
        if (this.annotations.requiresAnnotationResolution())
        {
            if (this.isResolved())
            {
                // reset the build state as only the annotations and annotation validators need to be rerun
                this.buildState = 6;
            }
        }
    }

    public boolean requiresAnnotationResolution()
    {
        return this.annotations.requiresAnnotationResolution();
    }

    public void setRequiresAnnotationResolution(boolean req)
    {
        this.annotations.setRequiresAnnotationResolution(req);
    }

    /**
     * Always true here, so acceptAnnotationValidator asserts that core resolution is complete.
     */
    public boolean requiresCoreResolution()
    {
        return true;
    }

    // --------------------------------------------------------------------
    // Predicates used as filters and as keys into the cached collections
    // --------------------------------------------------------------------

    private static final Predicate<Property> isAlwaysAvailableProperty = new Predicate<Property>()
    {
        public boolean evaluate(Property object)
        {
            return !object.hasGuard();
        }
    };

    private static final Predicate<Property> isGuardedProperty = new Predicate<Property>()
    {
        public boolean evaluate(Property object)
        {
            return object.hasGuard();
        }
    };

    private static final Predicate<Property> isDerivedProperty = new Predicate<Property>()
    {
        public boolean evaluate(Property object)
        {
            return object.isDerived();
        }
    };

    /**
     * Public, unlike the other predicates, and also serves as the cache key for getConstraints().
     */
    public static final Predicate<DerivedProperty> isConstraint = new Predicate<DerivedProperty>()
    {
        public boolean evaluate(DerivedProperty object)
        {
            return object.isConstraint();
        }
    };

    /**
     * Throws below state 2; the returned values view reflects the map's later clearing or
     * refilling.
     */
    public Collection<Property> getProperties()
    {
        if (!this.structureBuilt())
        {
            throw new IllegalStateException(STRUCTURE_NOT_BUILT);
        }

        return this.propertyMap.values();
    }

    /**
     * Runs the subclass hook on this type first, then each declared child inside this type's
     * scope. Synthetic children are not visited. A null validator counts as success and only
     * recomputes the state from annotationsValid.
     */
    public boolean acceptAnnotationValidator(AnnotationValidator validator)
    {
        assert((!this.requiresCoreResolution()) || this.coreResolutionComplete());

        boolean success = true;
        if (validator != null)
        {
            success = this.concreteAcceptAnnotationValidator(validator);

            validator.getResolver().pushTypeScope(this);

            for (StructuredTypeChild child : childList)
            {
                success &= child.acceptAnnotationValidator(validator);
            }

            validator.getResolver().popScope();
        }

        // The flag is and-ed, so one failing validator keeps it false until unresolve(). Every
        // later call until then leaves the state at 6, even if that call succeeds.
        this.annotationsValid &= success;

        this.buildState = this.annotationsValid ? 7 : 6;
        return success;
    }

    /**
     * Subclasses validate the type's own annotations here; the result is and-ed with the
     * children's results.
     */
    abstract protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator);

    /**
     * Returns the type to state 0 and discards everything derived from a build, including every
     * cached collection. Declared children, annotations and the name are kept.
     */
    public void unresolve()
    {
        this.buildState = 0;
        this.annotationsValid = true;
        syntheticChildList.clear();
        propertyMap.clear();
        methodMap.clear();
        filterMap.clear();
        cachedCollections.clear();
    }

    // --------------------------------------------------------------------
    // Simple property queries
    // --------------------------------------------------------------------

    private final static Predicate<Property> isAssociationProperty = new Predicate<Property>()
    {
        public boolean evaluate(Property object)
        {
            return object.isAssociation();
        }
    };

    /**
     * Like the other cached queries, this requires state 2 through getProperties().
     */
    public Collection<Property> getAssociationProperties()
    {
        // it is safe to cache associationProperties
        // because unresolve () will clear the cached values
        // and we are the only ones writing into this cache.
        @SuppressWarnings(UNCHECKED)
        Collection<Property> associationProperties = (Collection<Property>) cachedCollections.get(isAssociationProperty);

        if (associationProperties == null)
        {
            associationProperties = IterableUtil.filterCollection(getProperties(), isAssociationProperty);
            cachedCollections.put(isAssociationProperty, associationProperties);
        }

        return associationProperties;
    }

    /**
     * Also fills the association cache as a side effect.
     */
    public boolean hasAssociationProperties()
    {
        return getAssociationProperties().iterator().hasNext();
    }

    private final static Predicate<Property> isAggregationProperty = new Predicate<Property>()
    {
        public boolean evaluate(Property object)
        {
            return object.isAggregation();
        }
    };

    public Collection<Property> getAggregationProperties()
    {
        @SuppressWarnings(UNCHECKED)
        Collection<Property> aggregationProperties = (Collection<Property>) cachedCollections.get(isAggregationProperty);

        if (aggregationProperties == null)
        {
            aggregationProperties = IterableUtil.filterCollection(getProperties(), isAggregationProperty);
            cachedCollections.put(isAggregationProperty, aggregationProperties);
        }

        return aggregationProperties;
    }

    public boolean hasAggregationProperties()
    {
        return getAggregationProperties().iterator().hasNext();
    }

    public Collection<Entity> getAssociatedEntities(boolean transitive, boolean traverseAggregations)
    {
        return associatedEntities(transitive, traverseAggregations, null);
    }

    /**
     * Visited entities stop cycles: a revisited entity returns null, and callers skip null. For
     * example, if A associates B and B associates A, a transitive call on A marks A, adds B, and
     * recurses into B. B marks itself, adds A, and finds A already visited, so B yields {A} and A
     * returns {B, A}. Association and aggregation leaf types are cast to EntityImpl.
     */
    protected Set<Entity> associatedEntities(boolean transitive, boolean traverseAggregations, Set<Entity> visitedEntities)
    {
        if (isEntity() && visitedEntities != null && visitedEntities.contains(this))
        {
            return null;
        }

        String keyTransitiveTraverse = "getAssociatedEntities( true , true )";
        String keyTransitiveNoTraverse = "getAssociatedEntities( true , false )";
        String keyNoTransitiveTraverse = "getAssociatedEntities( false , true )";
        String keyNoTransitiveNoTraverse = "getAssociatedEntities( false , false )";

        String key =
            transitive
            ? traverseAggregations ? keyTransitiveTraverse : keyTransitiveNoTraverse
            : traverseAggregations ? keyNoTransitiveTraverse : keyNoTransitiveNoTraverse;

        // A cached set is returned even during a nested walk, so an entity that already holds a
        // complete set contributes it whole.
        @SuppressWarnings(UNCHECKED)
        Set<Entity> entities = (Set<Entity>) cachedCollections.get(key);
        if (entities != null)
        {
            return entities;
        }

        // Only the call that starts a walk collects a complete set; only that set is cached.
        boolean walkStart = visitedEntities == null;
        visitedEntities = walkStart ? new HashSet<Entity>() : visitedEntities;

        // Only entity instances are marked visited, so a non-entity start can still be reached
        // again through its own associations.
        if (this.isEntity())
        {
            visitedEntities.add((Entity) this);
        }

        Set<Entity> associatedEntities = new LinkedHashSet<Entity>();

        // Each association's leaf type is added before recursion, keeping direct associations
        // first in iteration order.
        for (Property property : getAssociationProperties())
        {
            EntityImpl entity = (EntityImpl) property.getType().getLeafType();
            associatedEntities.add(entity);

            if (transitive)
            {
                Set<Entity> transitiveSet = entity.associatedEntities(transitive, traverseAggregations, visitedEntities);
                if (transitiveSet != null)
                {
                    associatedEntities.addAll(transitiveSet);
                }
            }
        }

        // Associations reached through aggregated entities are merged in; the aggregated entities
        // themselves are added only if some association reaches them.
        if (traverseAggregations)
        {
            for (Entity aggregatedEntity : getAggregatedEntities(true/*regardless of 'transitive' - an entity aggregates another entity*/))
            {
                Set<Entity> traverseSet = ((EntityImpl) aggregatedEntity).associatedEntities(transitive, traverseAggregations, visitedEntities);
                if (traverseSet != null)
                {
                    associatedEntities.addAll(traverseSet);
                }
            }
        }

        if (walkStart)
        {
            cachedCollections.put(key, associatedEntities);
        }
        return associatedEntities;
    }

    public Collection<Entity> getAggregatedEntities(boolean transitive)
    {
        return aggregatedEntities(transitive, null);
    }

    /**
     * Same visited-set and walk-start caching as associatedEntities, applied to aggregation
     * properties; closure follows each aggregated entity's own aggregations.
     */
    protected Set<Entity> aggregatedEntities(boolean closure, Set<Entity> visitedEntities)
    {
        if (isEntity() && visitedEntities != null && visitedEntities.contains(this))
        {
            return null;
        }

        String keyTransitive = "getAggregatedEntities(true)";
        String keyNoTransitive = "getAggregatedEntities(false)";

        String key = closure ? keyTransitive : keyNoTransitive;
        @SuppressWarnings(UNCHECKED)
        Set<Entity> entities = (Set<Entity>) cachedCollections.get(key);
        if (entities != null)
        {
            return entities;
        }

        // As for associated entities, only the set of the call that starts a walk is cached.
        boolean walkStart = visitedEntities == null;
        visitedEntities = walkStart ? new HashSet<Entity>() : visitedEntities;

        if (this.isEntity())
        {
            visitedEntities.add((Entity) this);
        }

        Set<Entity> aggregatedEntities = new LinkedHashSet<Entity>();

        for (Property property : getAggregationProperties())
        {
            EntityImpl entity = (EntityImpl) property.getType().getLeafType();
            aggregatedEntities.add(entity);

            if (closure)
            {
                Set<Entity> closureSet = entity.aggregatedEntities(true/*closure*/, visitedEntities);
                if (closureSet != null)
                {
                    aggregatedEntities.addAll(closureSet);
                }
            }
        }

        if (walkStart)
        {
            cachedCollections.put(key, aggregatedEntities);
        }
        return aggregatedEntities;
    }

    /**
     * Requires state 6 or higher. Results are memoised per property inside a map cached under one
     * key per closure flag. The first request for a property computes its set with
     * dependentProperties, and later calls return that same set until unresolve().
     */
    public Collection<DerivedProperty> getDependentProperties(Property property, boolean closure)
    {
        if (!this.coreResolutionComplete())
        {
            throw new IllegalStateException("not resolved");
        }

        String keyClosure = "dependentProperties(true)";
        String keyNoClosure = "dependentProperties(false)";

        String key = closure ? keyClosure : keyNoClosure;
        @SuppressWarnings(UNCHECKED)
        Map<Property, Set<DerivedProperty>> dependentPropertiesMap = (Map<Property, Set<DerivedProperty>>) cachedCollections.get(key);

        if (dependentPropertiesMap == null)
        {
            dependentPropertiesMap = new HashMap<Property, Set<DerivedProperty>>();
            cachedCollections.put(key, dependentPropertiesMap);
        }

        Set<DerivedProperty> dependentProperties = dependentPropertiesMap.get(property);
        if (dependentProperties == null)
        {
            dependentProperties = dependentProperties(property, closure);
            dependentPropertiesMap.put(property, dependentProperties);
        }

        return dependentProperties;
    }

    /**
     * Requires state 6 or higher and memoises per property in the same way as
     * getDependentProperties, under its own keys.
     */
    public Collection<Property> getGuardDependentProperties(Property property, boolean closure)
    {
        if (!this.coreResolutionComplete())
        {
            throw new IllegalStateException("not resolved");
        }

        String keyClosure = "guardDependentProperties(true)";
        String keyNoClosure = "guardDependentProperties(false)";

        String key = closure ? keyClosure : keyNoClosure;
        @SuppressWarnings(UNCHECKED)
        Map<Property, Set<Property>> dependentPropertiesMap = (Map<Property, Set<Property>>) cachedCollections.get(key);

        if (dependentPropertiesMap == null)
        {
            dependentPropertiesMap = new HashMap<Property, Set<Property>>();
            cachedCollections.put(key, dependentPropertiesMap);
        }

        Set<Property> dependentProperties = dependentPropertiesMap.get(property);
        if (dependentProperties == null)
        {
            dependentProperties = guardDependentProperties(property, closure);
            dependentPropertiesMap.put(property, dependentProperties);
        }

        return dependentProperties;
    }

    /**
     * Collects derived properties whose roots include the given property. With closure, it
     * recurses into each match, so if D1 has root P and D2 has root D1, asking for P returns D1
     * then D2.
     */
    protected Set<DerivedProperty> dependentProperties(Property property, boolean closure)
    {
        Set<DerivedProperty> dependentProperties = new LinkedHashSet<DerivedProperty>();

        for (DerivedProperty derivedProperty : this.getDerivedProperties())
        {
            if (derivedProperty.getPropertyRoots().contains(property))
            {
                dependentProperties.add(derivedProperty);
                if (closure)
                {
                    dependentProperties.addAll(dependentProperties(derivedProperty, true));
                }
            }
        }

        return dependentProperties;
    }

    /**
     * The closure step goes through getDerivedProperties() via dependentProperties, so a property
     * reached by several derived paths is added once thanks to the set.
     */
    protected Set<Property> styleDependentProperties(Property property, boolean closure)
    {
        // Returns all properties (derived and non-derived) with property style 
        // expressions that depend on the given property, either
        //  1. declared explicitly as a property root, or 
        //  2. indirectly through a derived property

        Set<Property> dependentProperties = new LinkedHashSet<Property>();

        for (Property loopedProperty : this.getProperties())
        {
            Style style = loopedProperty.getStyle();
            if (style != null && loopedProperty.getStyleExpressionReferences().contains(property))
            {
                dependentProperties.add(loopedProperty);
            }
        }

        if (closure)
        {
            for (DerivedProperty loopedDerivedProperty : this.dependentProperties(property, true))
            {
                dependentProperties.addAll(styleDependentProperties(loopedDerivedProperty, true));
            }
        }

        return dependentProperties;
    }

    /**
     * A guarded property counts when its guard roots contain the property directly. With closure,
     * it also counts when any guard root is a derived property that transitively depends on the
     * property. That second test reads the memoised dependent set, so the state 6 check in
     * getDependentProperties applies.
     */
    protected Set<Property> guardDependentProperties(Property property, boolean closure)
    {
        Set<Property> dependentProperties = new LinkedHashSet<Property>();

        // Add all direct dependencies.
        // If closure is true then we also add those which are dependent through derived properties.
        for (Property guardedProperty : this.getGuardedProperties())
        {
            if (guardedProperty.getGuardPropertyRoots().contains(property))
            {
                dependentProperties.add(guardedProperty);
            }
            if (closure)
            {
                // Fetched inside the loop but memoised, so only the first call computes the
                // closure.
                Collection<DerivedProperty> dependantProperties = this.getDependentProperties(property, true);
                for (Property propertyInGuard : guardedProperty.getGuardPropertyRoots())
                {
                    if (propertyInGuard instanceof DerivedProperty && dependantProperties.contains(propertyInGuard))
                    {
                        dependentProperties.add(guardedProperty);
                    }
                }
            }
        }

        return dependentProperties;
    }

    /**
     * Not cached: each call rebuilds the set. Services come from function references in derived
     * properties and from validations on styles of non-derived properties. A LinkedHashSet keeps
     * first-seen order and drops duplicates.
     */
    public Collection<Service> getDependentOnServices()
    {
        Set<Service> dependentOnServices = new LinkedHashSet<Service>();

        for (DerivedProperty property : this.getDerivedProperties())
        {
            for (FunctionReference functionRef : property.getFunctionReferences())
            {
                // builtins are a 'Service' with a special name. We don't create 
                // dependencies on the built-in service.
                if (!"Builtin".equals(functionRef.getService().getName()))
                {
                    dependentOnServices.add(functionRef.getService());
                }
            }
        }

        for (Property property : this.getNonDerivedProperties())
        {
            if (property.getStyle() != null && property.getStyle().getValidations() != null && property.getStyle().getValidations().size() > 0)
            {
                for (Validation validation : property.getStyle().getValidations())
                {
                    // Validations may report null dependencies, which are skipped.
                    if (validation.getServiceDependencies() != null)
                    {
                        for (Service service : validation.getServiceDependencies())
                        {
                            if (!"Builtin".equals(service.getName()))
                            {
                                dependentOnServices.add(service);
                            }
                        }
                    }
                }
            }
        }

        return dependentOnServices;
    }

    /**
     * Requires state 6 or higher and memoises per property under its own keys, like the other
     * dependency queries.
     */
    public Collection<Property> getStyleDependentProperties(Property property, boolean closure)
    {
        if (!this.coreResolutionComplete())
        {
            throw new IllegalStateException("not resolved");
        }

        String keyClosure = "styleDependentProperties(true)";
        String keyNoClosure = "styleDependentProperties(false)";

        String key = closure ? keyClosure : keyNoClosure;
        @SuppressWarnings(UNCHECKED)
        Map<Property, Set<Property>> dependentPropertiesMap = (Map<Property, Set<Property>>) cachedCollections.get(key);

        if (dependentPropertiesMap == null)
        {
            dependentPropertiesMap = new HashMap<Property, Set<Property>>();
            cachedCollections.put(key, dependentPropertiesMap);
        }

        // Note that "dependentProperties" includes non-derived properties with
        // property expressions containing "property" as a property root. There
        // is most likely a better name for this instead of "dependentProperties".
        Set<Property> dependentProperties = dependentPropertiesMap.get(property);
        if (dependentProperties == null)
        {
            dependentProperties = styleDependentProperties(property, closure);
            dependentPropertiesMap.put(property, dependentProperties);
        }

        return dependentProperties;
    }
}
