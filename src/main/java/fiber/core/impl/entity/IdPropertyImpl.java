/*
 * Models an entity's id property as a data property that always reports itself as an id and
 * carries a generated flag. Visitors and annotation validators are routed to their id-specific
 * methods. Type fixing first runs the inherited resolution and then rejects id types that are
 * non-persistent entities, collections or the entity being identified. Otherwise it sets the
 * association cardinality or the uniqueness from how many id properties the ambient entity
 * declares. The equality checks and the hash extend the inherited ones with the generated flag.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.scope.Resolver;

public class IdPropertyImpl extends DataPropertyImpl implements IdProperty {
  private final boolean generated;

  /**
   * Construct id property.
   *
   * @param location
   * @param name
   * @param typeExpression
   */
  public IdPropertyImpl(Location location,
                        String name,
                        String typeExpression, boolean generated, int length) {
    super(location, name, typeExpression, null, null, false, true, false, length, null, null);
    this.generated = generated;
  }

  public boolean isVariantCaseChild() {
    return false;
  }

  public boolean isId() {
    return true;
  }

  public boolean isGenerated() {
    return generated;
  }

  public Object accept(StructuredTypeChildVisitor structuredTypeChildVisitor) {
    return structuredTypeChildVisitor.visitIdProperty(this);
  }

  @Override
  protected void fixType(Resolver resolver, BuildContext buildContext) {
    super.fixType(resolver, buildContext);
    // The id-specific checks run only when the inherited type fixing left the current error count
    // at zero, so they never inspect a type that failed to resolve.
    if (buildContext.getCurrentErrorCount() == 0) {
      if (type.isNonPersistentEntity()) {
        buildContext.error(location, "an id property can not be a non-persistent entity");
      } else if (type.isCollectionType()) {
        buildContext.error(location, "an id property can not be a collection");
      } else if (type.equals(resolver.getAmbientEntity())) {
        buildContext.error(location, "an id property can not be of the Entity type it identifies");
      } else {
        // A persistent entity type becomes MANY_TO_ONE when the ambient entity has two or more id
        // properties and ONE_TO_ONE when it has one. A non-entity type is unique only when it is
        // the sole id, so with two ids unique becomes false.
        if (type.isPersistentEntity()) {
          // a composite id makes the association many-to-one
          cardinality = (resolver.getAmbientEntity().getIdProperties().size() > 1
              ? DataProperty.AssociationCardinality.MANY_TO_ONE
              : DataProperty.AssociationCardinality.ONE_TO_ONE);
        } else if (!type.isEntity()) {
          // only a single non-association may be unique
          unique = resolver.getAmbientEntity().getIdProperties().size() <= 1;
        }
      }
    }
  }

  /**
   * Each equality variant requires the exact same class and the inherited equality before
   * comparing the generated flag.
   */
  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;
    if (!super.equals(object)) return false;

    IdPropertyImpl that = (IdPropertyImpl) object;

    return generated == that.generated;
  }

  public boolean unresolvedEquals(Declaration declaration) {
    if (this == declaration) return true;
    if (declaration == null || getClass() != declaration.getClass()) return false;
    if (!super.unresolvedEquals(declaration)) return false;

    IdPropertyImpl that = (IdPropertyImpl) declaration;

    return generated == that.generated;
  }

  public boolean equalsModuloTermsAndStyles(Property property) {
    if (this == property) return true;
    if (property == null || getClass() != property.getClass()) return false;
    if (!super.equalsModuloTermsAndStyles(property)) return false;

    IdPropertyImpl that = (IdPropertyImpl) property;

    return generated == that.generated;
  }

  /**
   * Always requires core resolution.
   *
   * @param requiresCoreResolution True only.
   */
  @Override
  public void setRequiresCoreResolution(boolean requiresCoreResolution) {
    // Any false argument throws, while true is accepted without storing anything.
    if (requiresCoreResolution != true) throw new IllegalArgumentException(
        "Id properties must always require core resolution."
    );
  }

  public int hashCode() {
    int result = super.hashCode();
    // The multiplier folds the generated flag into the inherited hash, matching equals, which also
    // compares that flag.
    result = 29 * result + (generated ? 1 : 0);
    return result;
  }

  protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
    return validator.visitIdProperty(this);
  }
}
