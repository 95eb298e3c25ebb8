/*
 * Declares the common contract of data, derived and source properties. Each has a type alongside a
 * separately declared type, a type expression, association and aggregation queries, a style given
 * by name or as an object, and an ordered list of property children.
 */
package fiber.core.api.entity;

import fiber.core.api.NamedDeclaration;
import fiber.core.api.style.Style;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.Type;
import fiber.core.api.view.ViewChild;

import java.util.Collection;
import java.util.List;

public interface Property extends NamedDeclaration, EntityChild, ViewChild {

    public boolean isData();

    public boolean isDerived();

    public boolean isSource();

    public Type getType();

    public boolean hasDeclaredType();

    public Type getDeclaredType();

    public String getTypeExpression();

    public boolean isAssociation();

    public boolean isAggregation();

    /**
     * Compares with another property while leaving terms and styles out of the comparison.
     */
    public boolean equalsModuloTermsAndStyles(Property other);

    public String getStyleName();

    public Style getStyle();

    public void setStyle(Style style);

    public PropertyChild addChild(PropertyChild child);

    public PropertyChild addChildAtPosition(int position, PropertyChild child);

    public List<PropertyChild> getChildList();

    public PropertyChild removeChildByPosition(int position);

    /**
     * Sets the flag that Declaration.requiresCoreResolution reports for this property.
     */
    public void setRequiresCoreResolution(boolean requiresCoreResolution);

    /**
     * Gives the properties, and the property references, reached through this property's style
     * expressions.
     */
    public Collection<Property> getStyleExpressionReferences();

    public Collection<PropertyReference> getStyleExpressionPropertyReferences();
}
