package fiber.core.impl.xml;

import fiber.core.api.Annotations;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.SerializationContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * This class keeps track of various pieces of persistent state that should only
 * be exposed to the serialization-to-XML Fiber APIs.  In other words, any information
 * needed to ensure that we output valid and meaningful .fml files.
 */
public class FmlSerializationContext implements SerializationContext {
	
	/**
	 * Records any Declaration/attrName pairs so that we know when to
	 * cut a property-level default value down to the shorthand form:
	 * default="value"
	 * 
	 * Declarations are keyed by identity instead of equality.
	 */
	private final IdentityHashMap<Declaration,List<String>> valuesInAttributes = 
		new IdentityHashMap<Declaration,List<String>>();
	
	/**
	 * Records all the declaration/name pairs for every default value we needed
	 * to put into a definition explicitly.
	 */
	private final IdentityHashMap<Declaration,List<String>> explicitDefaults = 
		new IdentityHashMap<Declaration,List<String>>();
	
	/**
	 * A list to keep track of all of the include files - for serialization
	 * of include declarations in the Model element.
	 */
	private final ArrayList<String> includeList = new ArrayList<String>();
	
	/**
	 * A set of location paths where include declarations have been found.
	 */
	private final Set<String> includeLocationPaths = new HashSet<String>();
	
	/**
	 * Records any Annotations/group/item triples so that we know when to
	 * cut an item down to the shorthand form:
	 * item="value"
	 */
	private final IdentityHashMap<Annotations,List<String>> annotationAttributes = 
		new IdentityHashMap<Annotations,List<String>>();
	
	/**
	 * Registers that the value with the given attribute name on the given
	 * declaration is to be written in the shorthand attribute form.
	 * @param declaration the declaration holding the value.
	 * @param attrName the name of the attribute.
	 */
	public void registerValueInAttribute(final Declaration declaration,final String attrName) {
		// Each declaration's list is created on its first registration. The contains check keeps
		// names unique, so registering twice is harmless, and lookups are linear in the list
		// length.
		List<String> currentList = valuesInAttributes.get(declaration);
		if (currentList == null) {
			currentList = new ArrayList<String>();
			valuesInAttributes.put(declaration,currentList);
		}
		if (!currentList.contains(attrName)) currentList.add(attrName);
	}
	
	/**
	 * Checks if the value with the given attribute name on the given declaration
	 * was registered to be written as an attribute.
	 */
	public boolean isValueInAttribute(final Declaration declaration,final String attrName) {
		// Lookup is by identity, so an equal but different Declaration instance finds nothing and
		// yields false.
		final List<String> currentList = valuesInAttributes.get(declaration);
		return currentList != null && currentList.contains(attrName);
	}
	
	/**
	 * Registers that a given default value that must be written explicitly on 
	 * the file exists in some definition.
	 * @param declaration the declaration in which the definition exists.
	 * @param name the name of the default value.
	 */
	public void registerExplicitDefault(final Declaration declaration,final String name) {
		// This follows the same lazy-list, no-duplicates pattern as registerValueInAttribute. It
		// uses a separate map, so one name can be both in attribute form and an explicit default.
		List<String> currentList = explicitDefaults.get(declaration);
		if (currentList == null) {
			currentList = new ArrayList<String>();
			explicitDefaults.put(declaration,currentList);
		}
		if (!currentList.contains(name)) currentList.add(name);
	}
	
	/**
	 * Checks if there is an explicit default value on the given declaration
	 * with the given name (ie, on its .fml element).
	 * @param declaration the declaration to check.
	 * @param name the name of the default value.
	 * @return true if an explicit default with the given name exists on the
	 * definition in the given declaration.
	 */
	public boolean isExplicitDefault(final Declaration declaration,final String name) {
		final List<String> currentList = explicitDefaults.get(declaration);
		return currentList != null && currentList.contains(name);
	}
	
	/**
	 * Registers an included file name and the path of the including file.
	 * 
	 * @param incFname the filename of the included file (as specified in the "file" attribute of the "include"
	 * element of the including fml file).
	 * @param includingFile the Location of the fml file where the "include" element appeared.
	 */
	public void registerInclude(final String incFname,final Location includingFile) {
		// The include list keeps order and duplicates, one entry per call, while the path set
		// collapses repeats, so the two sizes need not match. A null includingFile throws
		// NullPointerException after the filename has already been added.
		includeList.add(incFname);
		includeLocationPaths.add(includingFile.getPath());
	}
	
	/**
	 * Returns the list of filenames for the include directives
	 * @return the list of includes 
	 */
	public List<String> getIncludes() {
		// The live internal list is returned, not a copy, so changes made by the caller alter this
		// context.
		return includeList;
	}
	
	/**
	 * Returns the set of paths to the files where include directives appeared
	 * @return the set of paths
	 */
	public Set<String> getIncludeLocationPaths() {
		// This is the live internal set, not a copy.
		return includeLocationPaths;
	}
	
	/**
	 * Registers that a given annotation item that must be written as an attribute 
	 * on the model exists in some annotation group.
	 * @param declaration the annotations in which the item exists.
	 * @param group the group name of the annotation item.
	 * @param item the item name of the annotation item.
	 */
	public void registerAnnotationItemInAttribute(final Annotations declaration,final String group,final String item) {
		List<String> currentList = annotationAttributes.get(declaration);
		if (currentList == null) {
			currentList = new ArrayList<String>();
			annotationAttributes.put(declaration,currentList);
		}
		// Group and item are joined with a dot, so ("a.b", "c") and ("a", "b.c") both map to
		// "a.b.c" and are not told apart.
		String key = group+"."+item;
		if (!currentList.contains(key)) currentList.add(key);
	}
	
	/**
	 * Checks if there is an annotation item in group which must be written as
	 * attribute at the moment.
	 * @param declaration the declaration in which the item exists
	 * @param group the group name of the annotation item
	 * @param item the item name of the annotation item
	 * @return true if the item must be written as attribute
	 */
	public boolean isAnnotationItemInAttribute(final Annotations declaration,final String group, final String item) {
		final List<String> currentList = annotationAttributes.get(declaration);
		// The key must be built exactly as in registerAnnotationItemInAttribute. A null group or
		// item becomes the text "null" by concatenation.
		String key = group+"."+item;
		return currentList != null && currentList.contains(key);
	}

}
