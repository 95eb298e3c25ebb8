package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.Type;

/**
 * Implementation of inline that inlines in properties from an entity.
 */
public class InlineImpl extends AbstractStructuredTypeChild implements Inline {
  protected final String entityName;
  /**
   * Null until buildStructure resolves the entity name. It is cleared again by unresolve when that
   * build reports errors.
   */
  protected Entity entity;

  /**
   * Construct inlineProperty declaration for the given entity with name.
   *
   * @param location   The location of the inline declaration.
   * @param entityName The name of the entity type to inline.
   */
  public InlineImpl(Location location, String entityName) {
    super(location);
    this.entityName = entityName;
  }

  public boolean isInline() {
    return true;
  }

  public boolean isViewChild() {
    return false;
  }

  protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
    return validator.visitInline(this);
  }

  public boolean requiresCoreResolution() {
    return false;
  }

  /**
   * Typed after the structure is built.
   *
   * @return The typed entity to be inlined.
   */
  public Entity getEntity() {
    // Guards against reading the entity before resolution has succeeded.
    if (!structureBuilt()) throw new IllegalStateException("signature not built");
    return entity;
  }

  public String getEntityName() {
    return entityName;
  }

  public Object accept(StructuredTypeChildVisitor structuredTypeChildVisitor) {
    return structuredTypeChildVisitor.visitInline(this);
  }

  /**
   * Resolve the inline reference.
   *
   * @return True when the structure has been built.
   */
  public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
    // build state 1: in progress, 2: structure built
    if (buildState == 1) {
      buildContext.error(location, "inlined entity \"{0}\" creates a circular dependency", getEntityName());
    } else {
      // Clears any result of an earlier attempt, so a rebuild starts from nothing.
      unresolve();
      // Opens a fresh error count, so only errors raised by this build decide whether it succeeds.
      buildContext.pushErrorCount();
      buildState = 1;
      final Type type = resolver.resolveTypeExpression(entityName, location, buildContext);
      if (type != null) {
        if (type.isEntity()) {
          entity = (Entity) type;
          if (entity.isPersistentEntity()) {
            buildContext.error(location, "only non-persistent entities may be inlined");
          } else if (!entity.structureBuilt()) {
            // The inlined entity is built first. A nested inline that comes back to this one then
            // finds state 1 and reports the cycle.
            entity.buildStructure(resolver, buildContext);
          }
        } else {
          buildContext.error(location, "inlined type must be an entity");
        }
      } else {
        // The resolver is expected to have reported an error whenever it returns null.
        assert buildContext.getCurrentErrorCount() > 0;
      }
      // Any error during this build leaves the inline unresolved. State 2 is reached only on a
      // clean build.
      if (buildContext.popErrorCount() == 0) {
        buildState = BUILD_STATE_STRUCTURED;
      } else {
        unresolve();
      }
    }
    return structureBuilt();
  }

  public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
    assert structureBuilt();
    // An inline has no terms of its own to parse, so it goes straight to state 3.
    buildState = BUILD_STATE_PARSED;
    return termsParsed();
  }

  public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
    assert termsParsed();
    // The inline can only be typed once the inlined entity's terms are typed. If that fails, the
    // state stays put and false is returned.
    if (!entity.termsTyped()) {
      entity.typeTerms(resolver, buildContext);
    }
    if (entity.termsTyped()) {
      buildState = BUILD_STATE_TYPED;
    }
    return termsTyped();
  }

  public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
    return super.checkGuards(resolver, buildContext);
  }

  public boolean equals(Object object) {
    if (this == object) return true;
    if (object == null || getClass() != object.getClass()) return false;
    return equalsHelper((InlineImpl) object, true);
  }

  public boolean unresolvedEquals(Declaration declaration) {
    if (this == declaration) return true;
    if (declaration == null || getClass() != declaration.getClass()) return false;
    return equalsHelper((InlineImpl) declaration, false);
  }

  /**
   * Test for equality with full resolution or not.
   *
   * @param includeResolution True when a full resolution is required.
   * @return True when this inline equals the other. Differences in
   *         annotations are always ignored.
   */
  protected boolean equalsHelper(InlineImpl inlineImpl, boolean includeResolution) {
    if (includeResolution) {
      if (buildState != inlineImpl.buildState) return false;
      // Annotations are never compared. The guard and resolved entity count only when resolution
      // is included.
      if (guardTerm != null ? !guardTerm.equals(inlineImpl.guardTerm) : inlineImpl.guardTerm != null) return false;
      if (entity != null ? !entity.equals(inlineImpl.entity) : inlineImpl.entity != null) return false;
    }
    if (entityName != null ? !entityName.equals(inlineImpl.entityName) : inlineImpl.entityName != null) return false;

    return true;
  }

  public int hashCode() {
    // Only the name is hashed. Both equals and unresolvedEquals compare it, so equal objects share
    // a hash either way.
    return entityName.hashCode();
  }
}
