/*
 * Declares a validator for annotations. It has one boolean visit method for each kind of model
 * element: the model, entities and their children, service functions and parameters, style parts,
 * views and sources. It also has pre- and post-processing hooks around them. Each validator
 * carries an id, plus a resolver and a build context that callers set on it through the setters. A
 * model reaches it through Model.registerAnnotationValidator, and a single declaration reaches it
 * through Declaration.acceptAnnotationValidator.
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

public interface AnnotationValidator {
    public String getId();

    public Resolver getResolver();

    public void setResolver(Resolver resolver);

    public BuildContext getBuildContext();

    public void setBuildContext(BuildContext buildContext);

    /**
     * Hooks that bracket a validation pass. Like every visit method here, they report their
     * outcome as a boolean rather than by throwing.
     */
    public boolean preProcess();

    public boolean postProcess();

    public boolean visitModel(Model model);

    public boolean visitEntity(Entity entity);

    public boolean visitInline(Inline inline);

    public boolean visitIdProperty(IdProperty idProperty);

    public boolean visitVersionProperty(VersionProperty versionProperty);

    public boolean visitDataProperty(DataProperty dataProperty);

    public boolean visitDerivedProperty(DerivedProperty derivedProperty);

    /**
     * Source properties belong to views, yet they share this one validator with entity members, so
     * a validator can cover both kinds of definition.
     */
    public boolean visitSourceProperty(SourceProperty sourceProperty);

    public boolean visitConstraint(Constraint constraint);

    public boolean visitMethod(Method method);

    /**
     * Criteria and passthrough filters get separate visits here, while StructuredTypeChildVisitor
     * has a single visitFilter for both.
     */
    public boolean visitCriteriaFilter(CriteriaFilter criteriaFilter);

    public boolean visitPassthroughFilter(PassthroughFilter passthroughFilter);

    public boolean visitVariant(Variant variant);

    public boolean visitVariantCase(VariantCase variantCase);

    public boolean visitVariantDefault(VariantDefault variantDefault);

    public boolean visitService(Service service);

    public boolean visitFunction(Function function);

    public boolean visitParameter(Parameter parameter);

    public boolean visitReturnTypeDeclaration(ReturnTypeDeclaration returnTypeDecl);

    public boolean visitStyle(Style style);

    public boolean visitLocalizeableStyleMessage(LocalizeableStyleMessage stylemessage);

    public boolean visitMask(Mask mask);

    public boolean visitValidation(Validation validation);

    public boolean visitView(View view);

    public boolean visitSource(Source source);

    /**
     * Lists the names of the annotation groups on the given object. Each name can then be passed
     * to getItemNames to walk that group.
     */
    public Collection<String> getAnnotationGroups(Annotations object);

    /**
     * Lists the item names inside one group of the given object, where groupName is one of the
     * names from getAnnotationGroups.
     */
    public Collection<String> getItemNames(Annotations object, String groupName);
}
