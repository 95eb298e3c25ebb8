/*
 * Defines the version property as an integer data property that is always generated. It dispatches
 * to the version-specific visitor and annotation-validator methods, and it cannot be made to skip
 * core resolution.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Location;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.entity.VersionProperty;

public class VersionPropertyImpl extends DataPropertyImpl implements VersionProperty {

    
    public VersionPropertyImpl(Location location, String name) {
        // Only location and name vary; every other argument is fixed, including the integer type.
        super(location, name, "integer", null, null, false, false, false, 0, null, null);
    }


    /**
     * This should never appear inside a case.
     * @return {@code false}
     */
    @Override
    public boolean isVariantCaseChild() {
        // StructuredTypeChildMapBuilder also reports version properties found inside variant
        // cases.
        return false;
    }

    @Override
    public boolean isVersion() {
        return true;
    }

    @Override
    public boolean isGenerated() {
        return true;
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitVersionProperty(this);
    }

	@Override
	public Object accept(StructuredTypeChildVisitor structuredTypeChildVisitor){
		return structuredTypeChildVisitor.visitVersionProperty(this);
	}

    
    @Override
    public void setRequiresCoreResolution(boolean requiresCoreResolution) {
        // A false argument throws. A true argument is ignored and never reaches the base setter,
        // so the flag cannot be changed through this method.
        if (!requiresCoreResolution) {
            throw new IllegalArgumentException("Version properties must always require core resolution.");
        }
    }

}
