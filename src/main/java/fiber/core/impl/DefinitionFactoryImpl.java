package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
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
import fiber.core.api.service.Function;
import fiber.core.api.service.Parameter;
import fiber.core.api.service.ReturnTypeDeclaration;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceIdProperty;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.core.impl.entity.ConstraintImpl;
import fiber.core.impl.entity.CriteriaFilterImpl;
import fiber.core.impl.entity.DataPropertyImpl;
import fiber.core.impl.entity.DerivedPropertyImpl;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.entity.IdPropertyImpl;
import fiber.core.impl.entity.InlineImpl;
import fiber.core.impl.entity.MethodImpl;
import fiber.core.impl.entity.PassthroughFilterImpl;
import fiber.core.impl.entity.VariantCaseImpl;
import fiber.core.impl.entity.VariantDefaultImpl;
import fiber.core.impl.entity.VariantImpl;
import fiber.core.impl.entity.VersionPropertyImpl;
import fiber.core.impl.service.FilterFunctionsService;
import fiber.core.impl.service.FunctionImpl;
import fiber.core.impl.service.ParameterImpl;
import fiber.core.impl.service.ReturnTypeDeclarationImpl;
import fiber.core.impl.service.ServiceImpl;
import fiber.core.impl.service.StandardFunctionsService;
import fiber.core.impl.style.LocalizeableStyleMessageImpl;
import fiber.core.impl.style.MaskImpl;
import fiber.core.impl.style.StyleImpl;
import fiber.core.impl.style.ValidationImpl;
import fiber.core.impl.term.TermFactoryImpl;
import fiber.core.impl.type.base.BaseTypesImpl;
import fiber.core.impl.view.SourceIdPropertyImpl;
import fiber.core.impl.view.SourceImpl;
import fiber.core.impl.view.SourcePropertyImpl;
import fiber.core.impl.view.ViewImpl;

import java.util.Collection;
import java.util.List;

/**
 * Concrete implementation of the {@link DefinitionFactory} interface.
 */

public class DefinitionFactoryImpl
  extends AbstractDefinitionFactory
  implements DefinitionFactory
{
  /**
   * @see DefinitionFactory#getBaseTypes
   */
  public BaseTypes getBaseTypes()
  {
    // Returns the shared instance from BaseTypesImpl, which newTermFactory also uses.
    return BaseTypesImpl.getInstance();
  }

  /**
   * @see DefinitionFactory#newStandardFunctionsService
   */
  public Service newStandardFunctionsService()
  {
    // Each call builds a new service instance.
    return new StandardFunctionsService();
  }

  /**
   * @see DefinitionFactory#newFilterFunctionsService
   */
  public Service newFilterFunctionsService()
  {
    return new FilterFunctionsService();
  }

  /**
   * @see DefinitionFactory#newTermFactory
   */
  public TermFactory newTermFactory()
  {
    return new TermFactoryImpl(getBaseTypes());
  }

  /**
   * @see DefinitionFactory#newModel()
   */
  public Model newModel ()
  {
    // The model receives this factory, so a subclass's overrides apply to definitions the model
    // creates through it.
    return new ModelImpl(this);
  }
  
  /**
   * Creates a new model and registers an instance of each given
   * validator class; classes that cannot be instantiated are skipped.
   *
   * @see DefinitionFactory#newModel(Collection)
   */
  public Model newModel (
    Collection<Class<? extends AnnotationValidator>> validators
  ) {
    // Goes through newModel(), so a subclass override of it also takes effect here.
    Model model = newModel();
    // A null collection yields a model with no validators. Its declarations then go directly to
    // resolved instead of guarded.
    if (validators != null) {
      for (Class<? extends AnnotationValidator> validatorClass: validators) {
        try {
          // A class that is abstract or lacks an accessible no-argument constructor is skipped
          // without any message. Exceptions thrown by the constructor itself are not caught here.
          model.registerAnnotationValidator(validatorClass.newInstance());
        }
        catch (InstantiationException ex) {}
        catch (IllegalAccessException ex) {}
      }
    }
    return model;
  }

  /**
   * Creates a new entity.
   *
   * @param location The source file and line location of the new
   * entity.
   *
   * @param entityName The name of the entity to be created.
   *
   * @param persistent <code>true</code> if the newly created entity is
   * to be persistent.
   */
  public Entity newEntity(
    Location location, String entityName, boolean persistent
  ) {
    // The abstract convenience overloads pass their modelPath argument in as entityName.
    return new EntityImpl(location, entityName, persistent);
  }

  /**
   * Factory method creating a {@link DataProperty} instance.
   */
  public DataProperty newDataProperty(
    Location location, String name, String typeExpr,
    String mappedByExpression,
    DataProperty.AssociationCardinality cardinality,
    boolean optional, boolean mutable, boolean unique,
    int length, String style, String defaultValue
  ) {
    // Several adjacent booleans and strings: a change in argument order still compiles but swaps
    // values, so it must mirror the constructor exactly.
    return new DataPropertyImpl(
      location, name, typeExpr,
      mappedByExpression, cardinality, optional, mutable, unique,
      length, style, defaultValue
    );
  }
  
  /**
   * Factory method for creating {@link DerivedProperty} instances.
   */
  public DerivedProperty newDerivedProperty(
    Location location, String name, String typeExpr,
    String valueExpr, String style
  ) {
    return new DerivedPropertyImpl(location, name, typeExpr, valueExpr, style);
  }
  
  /**
   * @see DefinitionFactory#newConstraint
   */
  public Constraint newConstraint(
    Location location, String name, String valueExpr, String style
  ) {
    return new ConstraintImpl(location, name, valueExpr, style);
  }

  /**
   * @see DefinitionFactory#newSourceProperty
   */
  public SourceProperty newSourceProperty(
    Location location, String name, String typeExpr,
    String sourceProperty, String style
  ) {
    return new SourcePropertyImpl(
      location, name, typeExpr, sourceProperty, style
    );
  }
  
  /**
   * @see DefinitionFactory#newSourceIdProperty
   */
  public SourceIdProperty newSourceIdProperty(
    Location location, String name, String typeExpr,
    String sourceProperty, String style
  ) {
    // Same parameters as newSourceProperty; only the implementation class differs.
    return new SourceIdPropertyImpl(
      location, name, typeExpr, sourceProperty, style
    );
  }
  
  /**
   * Factory method creating {@link Variant} instances.
   */
  public Variant newVariant(
    Location location, String selectorExpression
  ) {
    return new VariantImpl(location, selectorExpression);
  }
  
  /**
   * Factory method creating {@link VariantCase} instances.
   */
  public VariantCase newVariantCase(Location location, String valueExpression)
  {
    return new VariantCaseImpl(location, valueExpression);
  }
  
  /**
   * Factory method creating {@link VariantDefault} instances.
   */
  public VariantDefault newVariantDefault(Location location)
  {
    return new VariantDefaultImpl(location);
  }
  
  /**
   * Factory method creating a {@link IdProperty} instance.
   *
   * @param location The source file and line location of the new ID
   * property instance.
   *
   * @param name The name of the new ID property.
   *
   * @param typeExpr The type expression for the new ID property.
   *
   * @param generated <code>true</code> if the ID property value is
   * to be generated by the underlying system.
   *
   * @param length The maximum length of the ID property.
   */
  public IdProperty newIdProperty(
    Location location, String name, String typeExpr,
    boolean generated, int length
  ) {
    return new IdPropertyImpl(location, name, typeExpr, generated, length);
  }
  
  /**
   * Factory method creating a {@link VersionProperty} instance.
   *
   * @param location The source file and line location of the new
   * version property instance.
   *
   * @param name The name of the new version property.
   */
  public VersionProperty newVersionProperty(Location location, String name)
  {
    return new VersionPropertyImpl(location, name);
  }
  
  /**
   * Factory method creating a {@link Inline} instance.
   *
   * @param location The source file and line location of the new
   * inline property instance.
   *
   * @param entityTypeExpr The name of the inlined entity.
   */
  public Inline newInline(Location location, String entityTypeExpr)
  {
    return new InlineImpl(location, entityTypeExpr);
  }
  
  /**
   * Returns a newly constructed {@link Service} instance with a given
   * name.
   *
   * @param location The source file and line location of the new
   * service.
   *
   * @param name The name of the new service.
   */
  public Service newService(Location location, String name)
  {
    return new ServiceImpl(location, name);
  }
  
  /**
   * Creates a style declaration.
   *
   * @param location The source file and line location of the new
   * style.
   *
   * @param styleName The name of the new {@link Style} instance.
   * @param extendsExpression The style refinement expression
   */
  public Style newStyle(
    Location location, String styleName, String extendsExpression
  ) {
    // No top-level flag is passed, so the constructor without one decides the default.
    return new StyleImpl(location, styleName, extendsExpression);
  }
    
  /**
   * Creates a style declaration, indicating whether it is a top
   * level style.
   */
  public Style newStyle(
    Location location, String styleName, String extendsExpression,
    boolean isTopLevel
  ) {
    return new StyleImpl(
      location, styleName, extendsExpression, isTopLevel
    );
  }
  
  /**
   * Factory method creating a {@link LocalizeableStyleMessage} instance.
   */
  public LocalizeableStyleMessage newLocalizeableStyleMessage(
    Location location, String name, String bundle, String key,
    String text, String tokens
  ) {
    return new LocalizeableStyleMessageImpl(
      location, name, bundle, key, text, tokens
    );
  }

  /**
   * Factory method creating a {@link Mask} instance.
   */
  public Mask newMask(Location location, String maskString, String maskType)
  {
    return new MaskImpl(location, maskString, maskType);
  }

  /**
   * Factory method creating a {@link Validation} instance.
   */
  public Validation newValidation(
    Location location, String bundle, String key, String text,
    String tokensExpression, String validationString
  ) {
    return new ValidationImpl(
      location, bundle, key, text, tokensExpression, validationString
    );
  }

  /**
   * Factory method creating {@link Function} prototype instances
   * without an argument list.
   */
  public Function newFunctionPrototype(
    Location location, String name, String returnTypeExpr
  ) {
    // The String cast selects the textual argument-list overload of newPrototype.
    return FunctionImpl.newPrototype(
      location, name, (String) null, returnTypeExpr
    );
  }
  
  /**
   * Factory method creating {@link Function} prototype instances from
   * a textual argument list.
   */
  public Function newFunctionPrototype(
    Location location, String name, String argumentList, String returnTypeExpr
  ) {
    return FunctionImpl.newPrototype(
      location, name, argumentList, returnTypeExpr
    );
  }
  
  /**
   * Factory method creating {@link Function} prototype instances.
   */
  public Function newFunctionPrototype(
    Location location, String name, List<Parameter> argumentList,
    String returnTypeExpr
  ) {
    return FunctionImpl.newPrototype(
      location, name, argumentList, returnTypeExpr
    );
  }
  
  /**
   * Factory method creating {@link Method} prototype instances
   * without an argument list.
   */
  public Method newMethodPrototype(
    Location location, String name, String returnTypeExpr
  ) {
    // The List cast selects the parameter-list constructor, unlike newFunctionPrototype, which
    // passes a null String.
    return new MethodImpl(location, name, (List<Parameter>) null, returnTypeExpr);
  }
  
  /**
   * Factory method creating {@link Method} prototype instances.
   */
  public Method newMethodPrototype(
    Location location, String name, String argumentList,
    String returnTypeExpr
  ) {
    return new MethodImpl(location, name, argumentList, returnTypeExpr);
  }
  
  /**
   * Factory method creating {@link Method} instance objects.
   */
  public Method newMethodPrototype(
    Location location, String name, List<Parameter> argumentList,
    String returnTypeExpr
  ) {
    return new MethodImpl(location, name, argumentList, returnTypeExpr);
  }

  /**
   * Factory method creating {@link Parameter} instances.
   */
  public Parameter newParameter(
    Location location, String name, String typeExpr
  ) {
    // The default expression is always null in this overload.
    return new ParameterImpl(location, name, typeExpr, null);
  }
  
  /**
   * Factory method creating {@link Parameter} instances.
   */
  public Parameter newParameter(
    Location location, String name, String typeExpr, String defaultExpr
  ) {
    return new ParameterImpl(location, name, typeExpr, defaultExpr);
  }
  
  /**
   * Factory method creating {@link ReturnTypeDeclaration} instances.
   */
  public ReturnTypeDeclaration newReturnTypeDeclaration(
    Location location, String typeExpr
  ) {
    return new ReturnTypeDeclarationImpl(location, typeExpr);
  }
  
  /**
   * Factory method creating {@link CriteriaFilter} instances.
   */
  public CriteriaFilter newCriteriaFilter(
    Location location, String name, String criteriaList, String orderList,
    boolean isImplicit
  ) {
    // Both convenience overloads in AbstractDefinitionFactory end here and differ only in the
    // isImplicit flag.
    return new CriteriaFilterImpl(
      location, name, criteriaList, orderList, isImplicit
    );
  }
  
  /**
   * Factory method creating {@link PassthroughFilter} instances.
   */
  public PassthroughFilter newPassthroughFilter(
    Location location, String name, String argumentList, String queryString
  ) {
    return new PassthroughFilterImpl(location, name, argumentList, queryString);
  }
  
  /**
   * Factory method creating {@link View} instances
   *
   * @param name The name of the view.
   *
   * @param orderList An optional order specifier for the view as a
   * whole.
   *
   * @return A new view instance object.
   */
  public View newView(
    Location location, String name, String orderList
  ) {
    return new ViewImpl(location, name, orderList);
  }
  
  /**
   * Factory method creating {@link Source} instances
   *
   * @param filterExpr The optional filter type expression.
   */
  public Source newSource(
    Location location, String name, String typeExpr,
    String indexExpr, String filterExpr
  ) {
    return new SourceImpl(location, name, typeExpr, indexExpr, filterExpr);
  }
  
}
