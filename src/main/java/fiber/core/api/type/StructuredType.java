/*
 * Holds the ordered children of an entity, view or variant case and answers lookups over them. Any
 * child can be found by position, name or location, and properties, methods and filters each also
 * have their own name-keyed map. Children are added by position or appended, and removed by
 * position, name or location.
 */
package fiber.core.api.type;

import fiber.core.api.Definition;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.VersionProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A type with named children (properties, methods, filters...): entities, views and variant cases.
 * The defaults below serve the kinds that have no such children.
 */
public interface StructuredType extends Type, Definition {

    /**
     * Double dispatch into a TypeVisitor; the visitor's return value is passed back unchanged.
     */
    public Object accept(TypeVisitor visitor);

    public List<StructuredTypeChild> getTypeChildren();

    public List<StructuredTypeChild> getSyntheticChildList();

    /**
     * Defaults to the declared children list; the wildcard return type lets an implementation
     * return a list of a narrower child type.
     */
    public default List<? extends StructuredTypeChild> getChildList() {
        return getTypeChildren();
    }

    public StructuredTypeChild getChildByPosition(int position);

    public StructuredTypeChild getChildByName(String name);

    public StructuredTypeChild getChildByLocation(Location location);

    public StructuredTypeChild addChild(StructuredTypeChild child);

    public StructuredTypeChild addChildAtPosition(int position, StructuredTypeChild child);

    public StructuredTypeChild removeChildByPosition(int position);

    public StructuredTypeChild removeChildByName(String name);

    public StructuredTypeChild removeChildByLocation(Location location);

    public Map<String, Property> getPropertyMap();

    public Property getProperty(String name);

    public Collection<Property> getProperties();

    public Collection<Property> getNonDerivedProperties();

    public Map<String, Method> getMethodMap();

    public Method getMethod(String name);

    public Map<String, Filter> getFilterMap();

    public Filter getFilter(String name);

    public Collection<Property> getAssociationProperties();

    public Collection<Entity> getAssociatedEntities(boolean transitive, boolean traverseAggregations);

    public Collection<Entity> getAggregatedEntities(boolean transitive);

    /**
     * The default gives null for any name, even one that matches a property returned by
     * getProperties(), so callers must handle null.
     */
    public default DataProperty getDataProperty(String name) {
        return null;
    }

    public default VersionProperty getVersionProperty(String name) {
        return null;
    }

    public default Property getIdProperty(String name) {
        return null;
    }

    /**
     * These defaults return Collections.emptyList(), which throws UnsupportedOperationException on
     * add, so callers must not modify the result.
     */
    public default Collection<DataProperty> getDataProperties() {
        return Collections.emptyList();
    }

    public default Collection<DataProperty> getRequiredProperties() {
        return Collections.emptyList();
    }

    public default Collection<VersionProperty> getVersionProperties() {
        return Collections.emptyList();
    }

    /**
     * The wildcard element type lets an override return a collection of a Property subtype rather
     * than plain Property.
     */
    public default Collection<? extends Property> getIdProperties() {
        return Collections.emptyList();
    }
}
