package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Parameter;
import fiber.core.api.service.ReturnTypeDeclaration;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;

import java.util.Collection;
import java.util.Collections;

/**
 * Abstract convenience implementation of {@link AnnotationValidator}
 * interface.  The default implementations provide visit and
 * process methods that simply return true, and empty annotation group
 * and item name collections.  Derived classes will typically override
 * <code>postProcess()</code> and some specific
 * <code>visit<em>XXX</em>()</code> methods.
 */
public abstract class AbstractAnnotationValidator implements AnnotationValidator
{

  /**
   * Both fields stay null until the matching setter runs, and subclasses read them directly, so a
   * visit method that uses them depends on the setter having been called first.
   */
  protected Resolver resolver;
  protected BuildContext buildContext;

  /**
   * Gets the resolver for this annotation validator.
   *
   * @see #setResolver
   */
  public Resolver getResolver ()
  {
    return resolver;
  }

  /**
   * Sets the resolver for this annotation validator.
   *
   * @see #getResolver
   */
  public void setResolver(Resolver resolver) {
    this.resolver = resolver;
  }

  /**
   * Gets the build context for this annotation validator.
   *
   * @see #setBuildContext
   */
  public BuildContext getBuildContext()
  {
    return buildContext;
  }

  /**
   * Sets the build context for this annotation validator.
   *
   * @see #getBuildContext
   */
  public void setBuildContext(BuildContext context)
  {
    buildContext = context;
  }

  /**
   * Default annotation processor preliminary initialization operation
   * is a no-op.
   */
  public boolean preProcess ()
  {
    // Both hooks accept by default, so a subclass that has no set-up or final check needs to
    // override neither.
    return true;
  }

  /**
   * Default annotation processor post-traversal operation is a no-op.
   */
  public boolean postProcess()
  {
    return true;
  }

  /**
   * Default visit method simply returns true.  Derived classes
   * override to validate specific portions of the model being
   * processed.
   */
  public boolean visitModel(Model model)
  {
    // Every visit method accepts by default. A subclass that overrides only a few of them
    // therefore accepts all other kinds of declaration unchanged.
    return true;
  }

  /** @see #visitModel */
  public boolean visitEntity(Entity entity)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitInline(Inline inline)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitIdProperty(IdProperty propertyEntry)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitVersionProperty(VersionProperty propertyEntry)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitDataProperty(DataProperty propertyEntry)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitDerivedProperty(DerivedProperty propertyEntry)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitConstraint(Constraint propertyEntry)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitSourceProperty(SourceProperty propertyEntry)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitMethod(Method methodEntry)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitCriteriaFilter(CriteriaFilter filter)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitPassthroughFilter(PassthroughFilter filter)
  {
    return true;
  }

  /**
   * Default visit method simply returns true.  Derived classes
   * override to validate specific portions of the model being
   * processed.
   */
  public boolean visitVariant(Variant variant) {
    // Same default as visitModel: the variant is accepted without inspection.
    return true;
  }

  /** @see #visitModel */
  public boolean visitVariantCase(VariantCase variantCase) {
    return true;
  }

  /** @see #visitModel */
  public boolean visitVariantDefault(VariantDefault variantDefault) {
    return true;
  }

  /** @see #visitModel */
  public boolean visitService(Service service)
  {
    return true;
  }

  /**
   * The service-side visits for functions, parameters and return types also accept everything
   * unless overridden.
   */
  public boolean visitFunction(Function function)
  {
    return true;
  }

  public boolean visitParameter(Parameter parameter)
  {
    return true;
  }

  public boolean visitReturnTypeDeclaration(ReturnTypeDeclaration decl)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitStyle(Style style)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitLocalizeableStyleMessage(LocalizeableStyleMessage msg)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitValidation(Validation validation)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitMask(Mask mask)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitView(View view)
  {
    return true;
  }

  /** @see #visitModel */
  public boolean visitSource(Source source)
  {
    return true;
  }

  /**
   * Default base class method for getting annotation groups; returns
   * an empty collection.
   */
  public Collection<String> getAnnotationGroups(Annotations annotationObject)
  {
    // The annotations argument is ignored. The returned list is immutable, so a caller that adds
    // to it gets an UnsupportedOperationException.
    return Collections.emptyList();
  }

  /**
   * Default base class method for getting annotation item names;
   * returns an empty collection.
   */
  public Collection<String> getItemNames(Annotations annotationObject,
                                         String annotationGroup)
  {
    // Both arguments are ignored, so every group, known or not, yields the same empty immutable
    // list.
    return Collections.emptyList();
  }

}
