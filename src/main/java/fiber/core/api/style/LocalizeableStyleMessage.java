package fiber.core.api.style;

import fiber.core.api.term.Term;

/**
 * A named style message. Its bundle, key, text and tokens are expressions; the get*Term methods
 * return them as parsed Terms, or null if absent or not parsed yet.
 */
public interface LocalizeableStyleMessage extends StyleChild {
	/**
	 * Gets the name of the message.
	 * @return the name, may be null
	 */
	String getName();

	String getBundle();

	String getKey();

	String getText();

	String getTokens();

	Term getBundleTerm();

	Term getKeyTerm();

	Term getTextTerm();

	Term getTokensTerm();

	/**
	 * Gets the term of an attribute by its name: "bundle", "key", "text" or "tokens".
	 * @param attributeName the attribute name
	 * @return the term, or null
	 */
	Term getAttributeTerm(String attributeName);

	/**
	 * Gets a new copy of this message
	 * @return the new message
	 */
	LocalizeableStyleMessage copyStructure();
}
