/*
 * Models a structured type that only accepts entity children and carries a persistence flag
 * deciding which kinds of member it may declare. Filtered views of its properties (data, id,
 * version, required) are built lazily with IterableUtil and cached in cachedCollections, keyed by
 * the static predicate object. The id, version and required views are each filtered from the
 * cached data view. validateLocalDefinition enforces the persistence rules after the inherited
 * checks, and equals uses an identity map to stop cycles between entities that refer to each
 * other.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.EntityChild;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.type.TypeVisitor;
import fiber.core.impl.type.AbstractStructuredType;
import fiber.core.util.IterableUtil;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.Predicate;

public class EntityImpl
       extends AbstractStructuredType
    implements Entity
{
    protected boolean persistent;
    /**
     * Identity-keyed map of the entities already under comparison in the current equals traversal
     * on this instance; only the keys matter, since every value is null. Identity keys avoid
     * calling equals or hashCode on objects that are still being compared.
     */
    protected final Map<EntityImpl, Boolean> equalsVisited;

    public EntityImpl(Location location,
                      String   name,
                      boolean  persistent)
    {
        super(location, name);
        this.persistent    = persistent;
        this.equalsVisited = new IdentityHashMap<EntityImpl, Boolean>();
    }

    @Override
    public boolean isEntity()
    {
        return true;
    }

    @Override
    public boolean isPersistentEntity()
    {
        return persistent;
    }

    @Override
    public boolean isNonPersistentEntity()
    {
        return !persistent;
    }

    public boolean getPersistence()
    {
        return persistent;
    }

    /**
     * Only a real change calls unresolve(), and it does so before the flag is written. Setting the
     * same value keeps the current build state.
     */
    public void setPersistence(boolean persistent)
    {
        if (this.persistent != persistent)
        {
            unresolve();
            this.persistent = persistent;
        }
    }

    /**
     * The double cast through a raw List returns the same list object typed as EntityChild. The
     * element type relies on every add through this class passing throwIfNotEntityChild.
     */
    public List<EntityChild> getChildList()
    {
        return (List<EntityChild>) (List)childList;
    }

    @Override
    public EntityChild getChildByPosition(int pos)
    {
        return (EntityChild) super.getChildByPosition(pos);
    }

    @Override
    public EntityChild getChildByName(String name)
    {
        return (EntityChild) super.getChildByName(name);
    }

    @Override
    public EntityChild getChildByLocation(Location location)
    {
        return (EntityChild) super.getChildByLocation(location);
    }

    @Override
    public EntityChild addChild(StructuredTypeChild child)
    {
        // Appending delegates with pos set to the current size, so both add paths go through the
        // entity-child check.
        return addChildAtPosition(childList.size(), child);
    }

    @Override
    public EntityChild addChildAtPosition(int                 pos,
                                          StructuredTypeChild child)
    {
        throwIfNotEntityChild(child);

        return (EntityChild) super.addChildAtPosition(pos, child);
    }

    /**
     * The check runs before the inherited add, so a rejected child leaves the child list
     * unchanged.
     */
    protected void throwIfNotEntityChild(StructuredTypeChild child)
    {
        if (!child.isEntityChild())
        {
            throw new RuntimeException(
                        "attempting to add a non-entity child to an entity.");
        }
    }

    @Override
    public EntityChild removeChildByPosition(int pos)
    {
        return (EntityChild) super.removeChildByPosition(pos);
    }

    @Override
    public EntityChild removeChildByName(String name)
    {
        return (EntityChild) super.removeChildByName(name);
    }

    @Override
    public EntityChild removeChildByLocation(Location location)
    {
        return (EntityChild) super.removeChildByLocation(location);
    }

    /**
     * Each static predicate also serves as a cache key. One shared instance per filter means every
     * entity stores that view under the same key object in its own cachedCollections.
     */
    private static final Predicate<DataProperty> isIdProperty =
        new Predicate<DataProperty>()
        {
            public boolean evaluate(DataProperty property)
            {
                return property.isId();
            }
        };

    public Collection<IdProperty> getIdProperties()
    {
        // Filters the cached data properties. With data properties a (isId true) and b (isId
        // false), the result is [a], and that collection is reused on later calls.
        Collection<IdProperty> idProperties = (Collection) cachedCollections.get(isIdProperty);

        if (idProperties == null)
        {
            idProperties = IterableUtil.filterCollection(getDataProperties(), isIdProperty);
            cachedCollections.put(isIdProperty, idProperties);
        }

        return idProperties;
    }

    /**
     * Returns null when no property has that name, and also when the named property is not a data
     * property or is not an id; only otherwise is it cast.
     */
    public IdProperty getIdProperty(String name)
    {
        Property property = getProperty(name);

        return
            property == null ||
            !property.isData() ||
            !((DataProperty)property).isId() ?
                null : (IdProperty)property;
    }

    public Collection<Property> getTypeIdProperties()
    {
        // Returns the same cached collection object as getIdProperties, retyped through a raw
        // cast.
        return (Collection<Property>)(Collection)getIdProperties();
    }

    private static final Predicate<DataProperty> isVersionProperty =
        new Predicate<DataProperty>()
        {
            @Override
            public boolean evaluate(DataProperty property)
            {
                return property.isVersion();
            }
        };

    public Collection<VersionProperty> getVersionProperties()
    {
        Collection<VersionProperty> versionProperties = (Collection) cachedCollections.get(isVersionProperty);

        if (versionProperties == null)
        {
            versionProperties = IterableUtil.filterCollection(getDataProperties(),
                                                              isVersionProperty);
            cachedCollections.put(isVersionProperty, versionProperties);
        }

        return versionProperties;
    }

    public VersionProperty getVersionProperty(String name)
    {
        Property property = getProperty(name);

        // Same null rules as getIdProperty, using isVersion instead of isId.
        return
            property == null ||
            !property.isData() ||
            !((DataProperty)property).isVersion() ?
                null : (VersionProperty)property;
    }

    private static final Predicate<Property> isDataProperty =
        new Predicate<Property>()
        {
            @Override
            public boolean evaluate(Property property)
            {
                return property.isData();
            }
        };

    /**
     * The base view from which the id, version and required views are filtered, built from
     * getProperties() on first use.
     */
    public Collection<DataProperty> getDataProperties()
    {
        Collection<DataProperty> dataProperties = (Collection) cachedCollections.get(isDataProperty);

        if (dataProperties == null)
        {
            dataProperties = IterableUtil.filterCollection(getProperties(), isDataProperty);
            cachedCollections.put(isDataProperty, dataProperties);
        }

        return dataProperties;
    }

    public DataProperty getDataProperty(String name)
    {
        Property property = getProperty(name);

        return property == null || !property.isData() ? null : (DataProperty)property;
    }

    public Collection<Property> getNonDerivedProperties()
    {
        // Non-derived is taken to mean exactly the data properties, so the cached data view is
        // returned.
        return (Collection<Property>) (Collection) getDataProperties();
    }

    private static final Predicate<DataProperty> isRequiredProperty =
        new Predicate<DataProperty>()
        {
            @Override
            public boolean evaluate(DataProperty property)
            {
                // Required means not optional; only data properties are tested.
                return !property.isOptional();
            }
        };

    public Collection<DataProperty> getRequiredProperties()
    {
        Collection<DataProperty> requiredProperties = (Collection) cachedCollections.get(isRequiredProperty);

        if (requiredProperties == null)
        {
            requiredProperties = IterableUtil.filterCollection(getDataProperties(), isRequiredProperty);
            cachedCollections.put(isRequiredProperty, requiredProperties);
        }

        return requiredProperties;
    }

    /**
     * The result counts only errors raised during this call, including those from the inherited
     * validation, whose own return value is ignored. A persistent entity needs at least one id
     * property. A non-persistent one gets an error at each id property, version property and
     * filter, so two ids and one filter produce three errors.
     */
    @Override
    protected boolean validateLocalDefinition(BuildContext buildContext)
    {
        buildContext.pushErrorCount();

        super.validateLocalDefinition(buildContext);

        if (persistent)
        {
            if (!getIdProperties().iterator().hasNext())
            {
                buildContext.error(getLocation(),
                                   "persistent entity \"{0}\" must define an id property",
                                   getName());
            }
        }
        else
        {
            for (IdProperty idProp : getIdProperties())
            {
                buildContext.error(idProp.getLocation(),
                                   "id property only allowed in persistent entities");
            }

            for (VersionProperty versionProp : getVersionProperties())
            {
                buildContext.error(versionProp.getLocation(),
                                   "version property only allowed in persistent entities");
            }

            for (Filter filter : getFilters())
            {
                buildContext.error(filter.getLocation(),
                                   "filter only allowed in persistent entities");
            }
        }

        return buildContext.popErrorCount() == 0;
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator annotationValidator)
    {
        return annotationValidator.visitEntity(this);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;

        if (obj == null ||
            getClass() != obj.getClass())
        {
            return false;
        }

        // a circular reference to an Entity through a child property would otherwise recurse endlessly in
        // {@link EntityImpl#equals};  the synchronization also keeps concurrent calls from interfering
        // before the equalsVisited Map is cleared

        synchronized (equalsVisited)
        {
            // An object already in the map is treated as equal, which breaks the cycle; the
            // outermost comparison still decides the overall result.
            if (equalsVisited.containsKey(obj))
            {
                return true;
            }
            // Only the outermost call sees an empty map, and only that call clears it when it
            // finishes, so nested calls on this instance keep their marks for the rest of the
            // traversal.
            boolean root = equalsVisited.isEmpty();

            equalsVisited.put((EntityImpl) obj, null);

            boolean equals = equalsHelper((EntityImpl) obj, true);

            if (root)
            {
                equalsVisited.clear();
            }

            return equals;
        }
    }

    public boolean unresolvedEquals(Declaration declaration)
    {
        if (this == declaration) return true;

        if (declaration == null ||
            getClass() != declaration.getClass())
        {
            return false;
        }

        return equalsHelper((EntityImpl)declaration, false);
    }

    /**
     * Inherited equality is checked first, then persistence. With includeResolution, build state
     * and child lists are compared through List.equals, which calls each child's full equals.
     * Without it, children are matched by position with unresolvedEquals, so the same children in
     * a different order are unequal.
     */
    protected boolean equalsHelper(EntityImpl entity, boolean includeResolution)
    {
        if (!super.equals(entity))
        {
            return false;
        }

        if (persistent != entity.persistent)
        {
            return false;
        }

        if (includeResolution)
        {
            if (buildState != entity.buildState)
            {
                return false;
            }

            if (!childList.equals(entity.childList))
            {
                return false;
            }
        }
        else
        {
            if (childList.size() != entity.childList.size())
            {
                return false;
            }

            for (int i = 0; i < childList.size(); i++)
            {
                if (!childList.get(i).unresolvedEquals(entity.childList.get(i)))
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Adds 1 for a persistent entity to the inherited hash; children and build state do not
        // affect it.
        return super.hashCode() + (persistent ? 1 : 0);
    }

    public Object accept(TypeVisitor visitor)
    {
        return visitor.visitEntity(this);
    }
}
