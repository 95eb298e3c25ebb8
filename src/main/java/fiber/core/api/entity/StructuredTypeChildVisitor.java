/*
 * Declares a visitor with one method for each child kind of a structured type: data, id, version,
 * derived and source properties, constraints, variants, inlines, sources, methods and filters.
 * Each method returns Object, so a visitor can produce any result, unlike the boolean visits of
 * AnnotationValidator.
 */
package fiber.core.api.entity;

import fiber.core.api.view.Source;
import fiber.core.api.view.SourceProperty;

public interface StructuredTypeChildVisitor {

    public Object visitDataProperty(DataProperty dataProperty);

    public Object visitIdProperty(IdProperty idProperty);

    public Object visitVersionProperty(VersionProperty versionProperty);

    public Object visitDerivedProperty(DerivedProperty derivedProperty);

    public Object visitConstraint(Constraint constraint);

    public Object visitSourceProperty(SourceProperty sourceProperty);

    public Object visitVariant(Variant variant);

    public Object visitInline(Inline inline);

    public Object visitSource(Source source);

    public Object visitMethod(Method method);

    public Object visitFilter(Filter filter);
}
