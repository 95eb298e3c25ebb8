/*
 * Declares the factory for every kind of model element, from the model itself through entities,
 * services, styles and views down to properties, filters, variants, parameters and style messages.
 * Each element method takes a Location for its source position. Types, derivations, criteria,
 * orders and defaults are passed in as strings. The factory also supplies the shared base types, a
 * term factory and two predefined function services.
 */
package fiber.core.api;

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

import java.util.Collection;
import java.util.List;

public interface DefinitionFactory {

    public BaseTypes getBaseTypes();

    /**
     * Builds one of two predefined services, the other holding filter functions. A model lists its
     * predefined services through getPredefinedService and getPredefinedServices.
     */
    public Service newStandardFunctionsService();

    public Service newFilterFunctionsService();

    public TermFactory newTermFactory();

    public Model newModel();

    /**
     * Takes validator classes rather than instances. The no-argument overload takes no validators
     * at all.
     */
    public Model newModel(Collection<Class<? extends AnnotationValidator>> annotationValidatorClasses);

    /**
     * The persistent flag separates the entities that Model splits into getPersistentEntities and
     * getNonPersistentEntities. The two overloads below do not take the flag.
     */
    public Entity newEntity(Location location, String name, boolean persistent);

    public Entity newEntity(Location location, String name);

    public Entity newPersistentEntity(Location location, String name);

    /**
     * Full form of a data property: an association cardinality that is one of the four
     * AssociationCardinality values, the optional, mutable and unique flags, a length, a style
     * name and a default value. The overload below takes only a name and a logical type name.
     */
    public DataProperty newDataProperty(Location location, String name, String expression, String mappedBy,
                                        DataProperty.AssociationCardinality cardinality, boolean optional, boolean mutable,
                                        boolean unique, int length, String styleName, String defaultValue);

    public DataProperty newDataProperty(Location location, String name, String logicalTypeName);

    public DerivedProperty newDerivedProperty(Location location, String name, String logicalTypeName,
                                              String derivation, String styleName);

    /**
     * Same as the overload above but without a style name.
     */
    public DerivedProperty newDerivedProperty(Location location, String name, String logicalTypeName,
                                              String derivation);

    /**
     * A constraint is built from a value expression string and a style name.
     */
    public Constraint newConstraint(Location location, String name, String valueExpression, String styleName);

    /**
     * Source properties, including the id form below, take a reference string in addition to the
     * logical type name.
     */
    public SourceProperty newSourceProperty(Location location, String name, String logicalTypeName,
                                            String reference, String styleName);

    public SourceIdProperty newSourceIdProperty(Location location, String name, String logicalTypeName,
                                                String reference, String styleName);

    /**
     * A variant is built from its selector expression, and each case from a selector value string.
     * Variant.addCase and setDefault attach the cases and the default to it.
     */
    public Variant newVariant(Location location, String selectorExpression);

    public VariantCase newVariantCase(Location location, String selectorValue);

    public VariantDefault newVariantDefault(Location location);

    /**
     * The generated flag and the length appear on DataProperty as isGenerated and getLength. The
     * three-argument overload below takes neither.
     */
    public IdProperty newIdProperty(Location location, String name, String logicalTypeName, boolean generated, int length);

    public IdProperty newIdProperty(Location location, String name, String logicalTypeName);

    public VersionProperty newVersionProperty(Location location, String name);

    public Inline newInline(Location location, String name);

    public Service newService(Location location, String name);

    public Style newStyle(Location location, String name, String parentStyleName);

    /**
     * Same as the three-argument form, plus the isTopLevel flag.
     */
    public Style newStyle(Location location, String name, String parentStyleName, boolean isTopLevel);

    /**
     * Style messages take a bundle and a key together with literal text and a tokens string.
     * Validations add a validation string.
     */
    public LocalizeableStyleMessage newLocalizeableStyleMessage(Location location, String name, String bundle, String key, String text, String tokens);

    public Mask newMask(Location location, String maskString, String maskType);

    public Validation newValidation(Location location, String bundle, String key, String text, String tokensExpression, String validationString);

    /**
     * Function and method prototypes each come in three forms that differ only in how parameters
     * are given. The forms take no parameters, one parameter expression string, or a list of
     * Parameter objects such as newParameter returns.
     */
    public Function newFunctionPrototype(Location location, String name, String typeExpression);

    public Function newFunctionPrototype(Location location, String name, String parameterExpression, String typeExpression);

    public Function newFunctionPrototype(Location location, String name, List<Parameter> parameterList, String typeExpression);

    public Method newMethodPrototype(Location location, String name, String typeExpression);

    public Method newMethodPrototype(Location location, String name, String parameterExpression, String typeExpression);

    public Method newMethodPrototype(Location location, String name, List<Parameter> parameterList, String typeExpression);

    public Parameter newParameter(Location location, String name, String typeExpression);

    /**
     * Adds an initialization expression to the parameter.
     */
    public Parameter newParameter(Location location, String name, String typeExpression, String initializationExpression);

    public ReturnTypeDeclaration newReturnTypeDeclaration(Location location, String typeExpression);

    /**
     * Only this form sets isImplicit; the four-argument overload leaves it out.
     */
    public CriteriaFilter newCriteriaFilter(Location location, String name, String criteriaExpression,
                                            String orderExpression, boolean isImplicit);

    public CriteriaFilter newCriteriaFilter(Location location, String name, String criteriaExpression,
                                            String orderExpression);

    /**
     * A passthrough filter takes an arguments expression and a query string in place of criteria
     * and order expressions.
     */
    public PassthroughFilter newPassthroughFilter(Location location, String name, String argumentsExpression,
                                                  String query);

    /**
     * Takes a target type name in place of criteria and order expressions.
     */
    public CriteriaFilter newImplicitFilter(Location location, String name, String targetTypeName);

    public View newView(Location location, String name, String orderExpression);

    /**
     * A source takes a logical type name plus index and filter expressions, and a view takes only
     * an order expression.
     */
    public Source newSource(Location location, String name, String logicalTypeName, String indexExpression, String filterExpression);
}
