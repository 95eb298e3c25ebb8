package fiber.core.api.scope;

import fiber.core.api.entity.Property;

/**
 * The scope of a style validation, in which "value" denotes the validated property.
 */
public interface StyleValidationScope extends Scope {
	/**
	 * Returns the validated property.
	 *
	 * @return	the validated property
	 */
	Property getProperty();
}
