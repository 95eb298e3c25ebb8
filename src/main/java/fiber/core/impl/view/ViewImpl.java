/*
 * A view type whose children must all be view children. It holds its sources in an
 * insertion-ordered map and an order expression whose terms are served only after core resolution.
 * Typing first runs the inherited stage, then, for each root source, looks among the view's source
 * id properties for ones that reference the identity of that source, typing each source term
 * before reading what it refers to. Source properties and source id properties are filtered from
 * the property list on first request and kept in the inherited cachedCollections, keyed by static
 * predicates.
 */
package fiber.core.impl.view;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.type.TypeVisitor;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceIdProperty;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.core.api.view.ViewChild;
import fiber.core.impl.type.AbstractStructuredType;
import fiber.core.util.IterableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections15.Predicate;

/**
 * Default implementation of {@link fiber.core.api.view.View}.
 */
public class ViewImpl extends AbstractStructuredType implements View
{
    // The order expression
    protected final String orderExpression;

    // The order terms
    protected final Collection<Invocation> orderTerms;

    // The source map
    protected final Map<String, Source> sourceMap;

    /**
     * Both collections start empty; the source map is a LinkedHashMap, so getSources returns
     * sources in insertion order.
     */
    public ViewImpl(Location location, String name, String orderExpression)
    {
        super(location, name);
        sourceMap = new LinkedHashMap<String, Source>();
        this.orderExpression = orderExpression;
        orderTerms = new ArrayList<Invocation>();
    }

    @Override
    public boolean isView()
    {
        return true;
    }

    @Override
    public ViewChild addChild(StructuredTypeChild child)
    {
        // Appends by passing the current child count as the position, so the same view-child check
        // applies.
        return addChildAtPosition(childList.size(), child);
    }

    @Override
    public ViewChild addChildAtPosition(int pos, StructuredTypeChild child)
    {
        // The check runs before the inherited insert, so a non-view child is rejected with a
        // RuntimeException and never added; the cast relies on that.
        throwIfNotViewChild(child);
        return (ViewChild) super.addChildAtPosition(pos, child);
    }

    protected void throwIfNotViewChild(StructuredTypeChild child)
    {
        if(!child.isViewChild())
            throw new RuntimeException("attempting to add a non-view child to a view.");
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext)
    {
        // Identity checks run only after the inherited typing succeeds, since they read each
        // source's type and root flag; the result is true only when the checks count no error.
        if (super.typeTerms(resolver, buildContext))
        {
            buildContext.pushErrorCount();

            // Validate identity for each root source
            for (Source src : getSources())
            {
				if (src.isRoot())
                    validateIdForRootSource(resolver, buildContext, src);
            }

            return buildContext.popErrorCount() == 0;
        }
        return false;
    }

    private void validateIdForRootSource(Resolver resolver, BuildContext buildContext, Source source)
    {
        // Persistent entities get the id-property match, and types that are not structured get the
        // self-reference search; other structured types are not checked.
        if (source.getType().isPersistentEntity())
            validateIdForRootEntity(resolver, buildContext, source, (Entity) source.getType());
        else if (!source.getType().isStructuredType())
            validateIdForBaseType(resolver, buildContext, source);
    }

    private void validateIdForRootEntity(Resolver resolver, BuildContext buildContext, Source source, Entity persistentEntity)
    {
        // Example: for an entity with id properties a and b, and view id properties referencing a
        // and b on that entity, the nested loops count 2. A view id property referencing a
        // property of another base type adds nothing.
        int matchingIdProperties = 0;
        // Count view id properties that reference an id property of the persistent entity
        for (IdProperty entityId : persistentEntity.getIdProperties())
        {
            for (SourceIdProperty viewId : getIdProperties())
            {
                if (viewId.getSourceTerm() instanceof Reference)
                {
                    // The term is typed before getResolved is read, and only references whose
                    // resolved target is a property reference are counted.
                    viewId.getSourceTerm().calculateType(resolver, buildContext);
                    Reference resolved = ((Reference) viewId.getSourceTerm()).getResolved();
                    if (resolved instanceof PropertyReference &&
                            ((PropertyReference)resolved).getProperty().equals(entityId) &&
                            ((PropertyReference)resolved).getBaseType().equals(persistentEntity)
                            )
                    {
                        matchingIdProperties += 1;
                    }
                }
            }
        }
        // Only when no entity id property matched does the search fall back to source references
        // to the root source, returning at the first one.
        if (matchingIdProperties == 0)
        {
            // A view id property may reference the root source itself
            for (SourceIdProperty viewId : getIdProperties())
            {
                if (viewId.getSourceTerm() instanceof SourceReference)
                {
                    viewId.getSourceTerm().calculateType(resolver, buildContext);
                    if (((SourceReference) viewId.getSourceTerm()).getSource().equals(source))
                    {
                        return;
                    }
                }
            }
        }
        else if (matchingIdProperties != persistentEntity.getIdProperties().size())
        {
        }
    }

    private void validateIdForBaseType(Resolver resolver, BuildContext buildContext, Source source)
    {
        // For a base-typed root source, looks for a view id property whose source term is a
        // reference to that source and returns at the first match.
        for (SourceIdProperty viewId : getIdProperties())
        {
            if (viewId.getSourceTerm() instanceof SourceReference)
            {
                viewId.getSourceTerm().calculateType(resolver, buildContext);
                if (((SourceReference) viewId.getSourceTerm()).getSource().equals(source))
                {
                    return;
                }
            }
        }
    }

    /**
     * The static predicate instance is also the cachedCollections key, so every call looks up the
     * same entry.
     */
    private static final Predicate<Property> isSourceProperty = new Predicate<Property>()
    {
        public boolean evaluate(Property property)
        {
            return property.isSource();
        }
    };

    @SuppressWarnings("unchecked")
    public Collection<SourceProperty> getSourceProperties()
    {
        // On a miss the filtered collection is built from getProperties and stored; later calls
        // return the stored collection.
        Collection<SourceProperty> sourceProperties = (Collection<SourceProperty>) cachedCollections.get(isSourceProperty);
        if (sourceProperties == null)
        {
            sourceProperties = IterableUtil.filterCollection(getProperties(), isSourceProperty);
            cachedCollections.put(isSourceProperty, sourceProperties);
        }
        return sourceProperties;
    }

    public SourceProperty getSourceProperty(String name)
    {
        Property property = getProperty(name);
        return property != null && property.isSource() ? (SourceProperty) property : null;
    }

    private static final Predicate<Property> isSourceIdProperty = new Predicate<Property>()
    {
        public boolean evaluate(Property property)
        {
            // The && short-circuit means the cast runs only for properties that are sources.
            return property.isSource() && ((SourceProperty) property).isId();
        }
    };

    @SuppressWarnings("unchecked")
    public Collection<SourceIdProperty> getIdProperties()
    {
        Collection<SourceIdProperty> sourceIdProperties = (Collection<SourceIdProperty>) cachedCollections.get(isSourceIdProperty);
        if (sourceIdProperties == null)
        {
            sourceIdProperties = IterableUtil.filterCollection(getProperties(), isSourceIdProperty);
            cachedCollections.put(isSourceIdProperty, sourceIdProperties);
        }
        return sourceIdProperties;
    }

    public SourceIdProperty getIdProperty(String name)
    {
        Property property = getProperty(name);
        return property != null && property.isSource() && ((SourceProperty) property).isId()
                ? (SourceIdProperty) property
                : null;
    }

    @SuppressWarnings("unchecked")
    public Collection<Property> getTypeIdProperties()
    {
        // Java generics do not let Collection<SourceIdProperty> convert straight to
        // Collection<Property>, so the cast goes through Collection<?>; the same cached collection
        // is returned.
        return (Collection<Property>) (Collection<?>) getIdProperties();
    }

    @SuppressWarnings("unchecked")
    public Collection<Property> getNonDerivedProperties()
    {
        // A view's non-derived properties are exactly its source properties.
        return (Collection<Property>)(Collection<?>) getSourceProperties();
    }

    public String getOrderExpression()
    {
        return orderExpression;
    }


    public Collection<Invocation> getOrderTerms()
    {
        // Throws IllegalStateException until core resolution has completed, even though orderTerms
        // is created empty in the constructor.
        if (!coreResolutionComplete())
            throw new IllegalStateException("view order term not resolved");
        return orderTerms;
    }

    // Guards

    @Override
    protected void iterateMapsAndCheckGuards(Resolver resolver, BuildContext buildContext)
    {
        // Inherited guard checks run first; then each source checks its own guards, which
        // getSources allows only once the structure is built.
        super.iterateMapsAndCheckGuards(resolver, buildContext);

        for (Source source : getSources())
        {
            source.checkGuards(resolver, buildContext);
        }
    }

    // Source Map

    @Override
    public void unresolve()
    {
        super.unresolve();
        // The source map is emptied after the inherited reset, so a rebuild starts with no
        // sources.
        sourceMap.clear();
    }

    public Map<String, Source> getSourceMap()
    {
        return sourceMap;
    }

    public Collection<Source> getSources()
    {
        // Precondition for both source getters: the structure must be built, otherwise
        // IllegalStateException is thrown.
        if (!structureBuilt())
            throw new IllegalStateException("structure not built");
        return sourceMap.values();
    }

    public Source getSource(String name)
    {
        if (!structureBuilt())
            throw new IllegalStateException("structure not built");
        return sourceMap.get(name);
    }


    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator)
    {
        return validator.visitView(this);
    }

    public Object accept(TypeVisitor typeVisitor)
    {
        return typeVisitor.visitView(this);
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        return equalsHelper((ViewImpl) object, true);
    }

    public boolean unresolvedEquals(Declaration declaration)
    {
        if (this == declaration) return true;
        if (declaration == null || getClass() != declaration.getClass()) return false;
        return equalsHelper((ViewImpl) declaration, false);
    }

    protected boolean equalsHelper(ViewImpl viewImpl, boolean includeResolution)
    {
        // Inherited equality must hold first; the order expression is then compared, with null on
        // either side handled.
        if (!super.equals(viewImpl)) return false;

        if (orderExpression != null ? !orderExpression.equals(viewImpl.orderExpression) : viewImpl.orderExpression != null)
            return false;

        if (includeResolution)
        {
            // Full equality also needs the same build state and equal child lists, compared
            // through each child's equals.
            if (buildState != viewImpl.buildState) return false;

            if (!childList.equals(viewImpl.childList)) return false;
        }
        else
        {
            // Unresolved equality compares children pairwise in order with unresolvedEquals, so a
            // reordered child list is unequal.
            if (childList.size() != viewImpl.childList.size()) return false;
            for (int i = 0; i < childList.size(); i++)
            {
                if (!childList.get(i).unresolvedEquals(viewImpl.childList.get(i)))
                    return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Adds the order expression's hash to the inherited hash, treating a null expression as
        // zero.
        return super.hashCode() + (orderExpression != null ? orderExpression.hashCode() : 0);
    }
}
