package fiber.core.api.style;

import fiber.core.api.term.Term;
import fiber.core.impl.style.MaskImpl;

/**
 * A style child holding a mask as raw text plus an optional parsed Term. getMaskDataType returns a
 * type nested in MaskImpl, so changing that type changes this interface.
 */
public interface Mask extends StyleChild {
	/**
	 * This is an implicitly static final compile-time constant, inherited by every Mask
	 * implementation.
	 */
	String AdobePatentID_B1085 = "AdobePatentID=\"B1085\"";

	/**
	 * Returns the type of this mask.
	 * @return the mask type
	 */
	String getMaskType();

	/**
	 * Returns the raw text body of the mask.
	 * @return the raw text body
	 */
	String getMask();

	/**
	 * Gets the mask as a term. May be null if it hasn't been parsed or it didn't parse.
	 * @return the mask as a term
	 */
	Term getMaskTerm();

	/**
	 * Sets the mask as a term.
	 * @param term the term to set
	 */
	void setMaskTerm(Term term);

	/**
	 * Returns a copy of this object.
	 * @return the copy
	 */
	Mask copyStructure();

	/**
	 * Gets the data type of the mask.
	 * @return the mask data type
	 */
	MaskImpl.MaskDataType getMaskDataType();
}
