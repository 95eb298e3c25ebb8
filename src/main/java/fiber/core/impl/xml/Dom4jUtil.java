package fiber.core.impl.xml;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;

import org.dom4j.Branch;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Static helper methods for dom4j.
 */
public class Dom4jUtil {

	/**
	 * Return a boolean attribute from an Element.
	 * @param attributeName name of the attribute on the Element
	 * @param defaultValue default return value if attribute
	 * isn't present
	 * @return the boolean attribute from the Element, or the
	 * specified defaultValue if the attribute isn't present
	 */
	public static boolean getBooleanAttribute(final Element element,final String attributeName,
			final boolean defaultValue) {
		// Any present value other than a case-insensitive "true" gives false, so "yes" or "1"
		// yields false rather than defaultValue.
		boolean retVal = defaultValue;
		final String attValue = element.attributeValue(attributeName);
		if (attValue != null) retVal = Boolean.parseBoolean(attValue);
		return retVal;
	}
	
	/**
	 * Return an integer attribute from an Element.
	 * Values that are not a positive whole number or -1 are reported as errors.
	 * @param attributeName name of the attribute on the Element
	 * @param defaultValue default return value if attribute
	 * isn't present
	 * @return the integer attribute from the Element, or the
	 * specified defaultValue if the attribute isn't present
	 */
	public static int getIntegerAttribute(final Element element,final String attributeName,
			final int defaultValue, final Location location, final BuildContext buildContext) {
		int retVal = defaultValue;
        String attValue = element.attributeValue(attributeName);
        if (attValue != null) {
        	try {
                retVal = Integer.parseInt(attValue);
                // Zero and negatives other than -1 go through the same catch as non-numeric text,
                // so "0", "-5" and "abc" all report the one error and give defaultValue.
                if (retVal <= 0 && retVal != -1) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                buildContext.error(location,"attribute \"{0}\" must contain an integer whole number or -1",
                		attributeName);
                retVal = defaultValue;
            }
        }
        return retVal;
	}
	
	/**
	 * Add an attribute to an Element (only if the value is non-null and not empty)
	 * @param element the Element to add the attribute to
	 * @param name the name of the attribute
	 * @param value the value of the attribute
	 */
	public static void addAttribute(final Element element, final String name, final String value) {
        // An empty string counts as absent, so an empty attribute is never written.
        if (value != null && !value.equals("")) {
        	// The attribute is qualified with the Fiber namespace, whose prefix is empty, so its
        	// qualified name is just the given name.
        	element.addAttribute(new QName(name,XmlNames.FIBER_NAMESPACE),value);
        }
    }
	
	/**
	 * Add a new Element to an existing parent Branch.
	 * @param parent the parent Branch we're adding the Element to
	 * @param name the name of the new Element
	 * @return the new Element we created.
	 */
	public static Element addNewElement(final Branch parent,final String name) {
		// The element is created detached and then attached. createElement always returns an
		// element, so the null guard in addElement only matters for parent.
		final Element retEl = createElement(name);
		Dom4jUtil.addElement(parent,retEl);
		return retEl;
	}
	
	/**
	 * Create a new element with the proper namespace
	 * @param name the name of the new Element
	 * @return the new Element we created.
	 */
	public static Element createElement(final String name) {
		return DocumentHelper.createElement(new QName(name,XmlNames.FIBER_NAMESPACE));
	}
	

	/**
	 * Adds the given element to the given branch.
	 *
	 * <p>If the parent branch is null or the element is null,
	 * then this method has no effect.</p>
	 *
	 * @param parent the parent branch.
	 * @param newChild the element to add.
	 */
    public static void addElement(final Branch parent, final Element newChild) {
        // A null parent or child is a silent no-op, and no error is reported.
        if (newChild != null && parent != null) {
            parent.add(newChild);
        }
    }

}
