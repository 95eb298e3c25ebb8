package fiber.core.api.entity;

/**
 * Brings the properties of a non-persistent entity into the entity that holds it.
 */
public interface Inline extends EntityChild {

    public Entity getEntity();

    public String getEntityName();
}
