package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Location;
import fiber.core.api.entity.VariantDefault;

/**
 * The default case of a variant. It has no selector, so its selector value stays null.
 */
public class VariantDefaultImpl extends VariantCaseImpl implements VariantDefault {

    public VariantDefaultImpl(Location location) {
        super(location, null);
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitVariantDefault(this);
    }
}
