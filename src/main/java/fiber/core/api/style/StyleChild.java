package fiber.core.api.style;

import fiber.core.api.Annotations;
import fiber.core.api.Declaration;

/**
 * Mask extends this interface directly. The three flags let code walking Style.getChildList branch
 * on the kind of child without casting.
 */
public interface StyleChild extends Annotations, Declaration {

	/**
	 * Use this to distinguish between masks, validations and messages
	 * @return if the child is a message
	 */
	public boolean isMessage();

	/**
	 * Use this to distinguish between masks, validations and messages
	 * @return if the child is a mask
	 */
	public boolean isMask();

	/**
	 * Use this to distinguish between masks, validations and messages
	 * @return if the child is a validation
	 */
	public boolean isValidation();

	/**
	 * Gets a new copy of this Child node, copying all children over to the new node
	 * @return the new child
	 */
	public StyleChild copyStructure();
}
