/*
 * Models a constraint as a derived property whose type expression is always "boolean" and whose
 * value expression is the condition. It sends visitors and annotation validators to their
 * constraint-specific methods. After the inherited structure build, it removes any display mask
 * from its style.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.scope.Resolver;

/**
 * This class extends {@link DerivedPropertyImpl} to implement
 * {@link Constraint}.
 */
public class ConstraintImpl extends DerivedPropertyImpl implements Constraint
{
    public static final String AdobePatentID_B933="ExamplePatentID=\"B933\"";
    
    public ConstraintImpl(Location location, String name,
                          String valueExpression, String styleName)
    {
        super(location, name, "boolean", valueExpression,styleName);
    }

    @Override
    public Object accept(StructuredTypeChildVisitor structuredTypeChildVisitor)
    {
        return structuredTypeChildVisitor.visitConstraint(this);
    }

    @Override
    public boolean isConstraint()
    {
        return true;
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator)
    {
        return validator.visitConstraint(this);
    }
    
    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext)
    {
        boolean built = super.buildStructure(resolver, buildContext);
        
        // clear the displayMask on the style
        if (style != null)
            style.setDisplayMask(null);

        return built;
    }
}
