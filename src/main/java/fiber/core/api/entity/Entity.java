/*
 * Declares an entity as a structured type with a changeable persistence flag. It narrows the
 * inherited child and property accessors to entity types such as EntityChild, DataProperty,
 * IdProperty and VersionProperty.
 */
package fiber.core.api.entity;

import fiber.core.api.Location;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;

import java.util.Collection;
import java.util.List;

public interface Entity extends StructuredType {

    /**
     * Persistence can be changed after construction through setPersistence, not only chosen when
     * DefinitionFactory.newEntity is called.
     */
    public boolean getPersistence();

    public void setPersistence(boolean persistence);

    @Override
    public List<EntityChild> getChildList();

    @Override
    public EntityChild getChildByPosition(int position);

    @Override
    public EntityChild getChildByName(String name);

    @Override
    public EntityChild getChildByLocation(Location location);

    /**
     * The adding methods accept any StructuredTypeChild but return an EntityChild, so callers get
     * the entity view without a cast.
     */
    @Override
    public EntityChild addChild(StructuredTypeChild child);

    @Override
    public EntityChild addChildAtPosition(int position, StructuredTypeChild child);

    /**
     * Removal by position, name or location each returns the removed child as an EntityChild.
     */
    @Override
    public EntityChild removeChildByPosition(int position);

    @Override
    public EntityChild removeChildByName(String name);

    @Override
    public EntityChild removeChildByLocation(Location location);

    /**
     * Property lookups by name return the specific kinds DataProperty, IdProperty and
     * VersionProperty instead of the general types of StructuredType.
     */
    @Override
    public DataProperty getDataProperty(String propertyName);

    @Override
    public IdProperty getIdProperty(String propertyName);

    @Override
    public VersionProperty getVersionProperty(String propertyName);

    @Override
    public Collection<DataProperty> getDataProperties();

    @Override
    public Collection<DataProperty> getRequiredProperties();

    @Override
    public Collection<IdProperty> getIdProperties();

    @Override
    public Collection<VersionProperty> getVersionProperties();

    public static final String AdobePatentID_B932 = "AdobePatentID=\"B932\"";
}
