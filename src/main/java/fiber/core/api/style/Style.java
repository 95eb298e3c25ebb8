package fiber.core.api.style;

import fiber.core.api.BuildContext;
import fiber.core.api.Definition;
import fiber.core.api.entity.PropertyChild;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named style attached to a property. The three aspect name constants below are the strings
 * passed as the aspect argument of getAspectTerm and setAspectTerm. The shift string addresses a
 * nested position relative to this style with slash-separated segments, as in "sub1/sub2". The
 * edit mask and display mask are also reachable by type through getMaskByType and
 * getMaskChildByType. Children sit in one ordered list. removeChildByPosition takes an index into
 * that list, and addChild can return a child it displaced, so callers holding list positions must
 * re-read them after either call. Constants here are implicitly public, static and final;
 * implementers and callers see them as compile-time constants inlined at the point of use.
 */
public interface Style extends Definition, PropertyChild {
	/**
	 * This is an implicitly static final constant that is inlined into the classes that read it.
	 */
	String AdobePatentID_B1085 = "AdobePatentID=\"B1085\"";
	/**
	 * The name of the display mask aspect.
	 */
	String DISPLAY_MASK_ASPECT = "displayMask";

	/**
	 * The name of the edit mask aspect.
	 */
	String EDIT_MASK_ASPECT = "editMask";

	/**
	 * The name of the validation aspect.
	 */
	String VALIDATION_ASPECT = "validation";

	/**
	 * Whether the style is a top-level style.
	 */
	boolean isTopLevel();

	/**
	 * Gets a message aspect with a particular name
	 * @param name the name in
	 * @return the message if present
	 */
	LocalizeableStyleMessage getMessageAspect(String name);

	/**
	 * Gets a map of message aspects and their names
	 * @return the map of message aspects
	 */
	Map<String, LocalizeableStyleMessage> getMessageAspects();

	/**
	 * Gets the edit mask of this style if present
	 * @return the edit mask of null if it doesn't exist
	 */
	Mask getEditMask();

	/**
	 * Sets the edit mask of this style
	 * @param mask to set
	 */
	void setEditMask(Mask mask);

	/**
	 * Sets the display mask of this style
	 * @param mask to set
	 */
	void setDisplayMask(Mask mask);

	/**
	 * Gets the display mask of this style if present
	 * @return the display mask or null if it doesn't exist
	 */
	Mask getDisplayMask();


	/**
	 * Gets the set of validations of this style.
	 * @return the set of validations
	 */
	Set<Validation> getValidations();

	// Mutators

	/**
	 * Add a message aspect to this style.
	 * @param name the name of the message
	 * @param s the text of the message
	 */
	void addMessageAspect(String name, LocalizeableStyleMessage s);

	/**
	 * Add a validation to this style
	 * @param c the validation object to add
	 */
	void addValidation(Validation c);

	/**
	 * Gets the list of child nodes of this style
	 * @return the child nodes list
	 */
	List<StyleChild> getChildList();

	/**
	 * Add a child to this style
	 * @param c the child to add
	 * @return a child that was replaced by the added one, or null
	 */
	StyleChild addChild(StyleChild c);

	/**
	 * Remove a style child
	 * @param index the index of the child to remove
	 * @return if removed return the removed child, else return null
	 */
	StyleChild removeChildByPosition(int index);

	/**
	 * Remove a message from the aspects
	 * @param name to remove
	 * @return if removed return the removed message, else return null
	 */
	LocalizeableStyleMessage removeMessageAspect(String name);

	/**
	 * Gets a new copy of this Style node, copying all children over to the new node
	 * @param copyRaw if true, copies the raw body strings
	 * @return the new Style
	 */
	Style copyStructure(boolean copyRaw);

	/**
	 * Gets a style child that represents a mask of the given type in this style
	 * @param maskType the identifying string of the mask type
	 * @return the style child for the mask if it exists, or null if it doesn't
	 */
	StyleChild getMaskChildByType(String maskType);

	/**
	 * Gets a Mask by the type of the Mask
	 *
	 * @param maskType the identifying string of the mask type
	 *
	 * @return the Mask, or null if it doesn't exist
	 */
	Mask getMaskByType(String maskType);

	/**
	 * Gets the extends string for this style - that is, the string after
	 * the "extends" keyword.
	 *
	 * @return the extends string
	 */
	String getExtendsString();

	/**
	 * Gets the term for the given aspect and shift
	 *
	 * @param aspect        the aspect for which a term is requested
	 * @param shiftString   a string representing the shift
	 *                      E.g. "sub1/sub2"
	 * @return              the fetched aspect term or null, if the term is not set
	 */
	Term getAspectTerm(String aspect, String shiftString);

	/**
	 * Sets the aspect of a term in this style
	 * @param aspect the aspect for which the term is valid, for example "displayMask" if it's a display mask or "validation" if it's a validation term
	 * @param shiftString the string representing the relative shift to this style
	 * @param term the term to set
	 * @param existingStyle the message which is already present
	 */
	void setAspectTerm(String aspect, String shiftString, Term term, LocalizeableStyleMessage existingStyle);

	/**
	 * Parses all Validations that are of type "TermValidation".
	 *
	 * @param r the resolver
	 * @param context the build context for error reporting
	 * @return true if parse was successful, else false
	 */
	boolean parseValidationTerms(Resolver r, BuildContext context);

}
