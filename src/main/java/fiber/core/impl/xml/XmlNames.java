package fiber.core.impl.xml;

import org.dom4j.Namespace;

/**
 * Element and attribute names, and the namespace, of Fiber model XML files.
 */
public interface XmlNames {
    
    /**
     * Fiber Namespace.
     */
    Namespace FIBER_NAMESPACE = new Namespace("", "http://ns.vendor.example/Fiber/1.0");
    
    /**
     * Model Tag.
     */
    String MODEL = "model";

    /**
     * Entity Tag.
     */
    String ENTITY = "entity";

    /**
     * Name Tag.
     */
    String NAME = "name";

    /**
     * Type Tag.
     */
    String TYPE = "type";

    /**
     * Constraint Tag.
     */
    String CONSTRAINT = "constraint";

    /**
     * Variant Tag.
     */
    String VARIANT = "variant";

    /**
     * Selector Tag.
     */
    String SELECTOR = "selector";

    /**
     * Case Tag.
     */
    String CASE = "case";

    /**
     * Value Tag.
     */
    String VALUE = "value";

    /**
     * Default Tag.
     */
    String DEFAULT = "default";

    /**
     * Property Tag.
     */
    String PROPERTY = "property";

    /**
     * Style Tag.
     */
    String STYLE = "style";

    /**
     * Caption Tag.
     */
    String CAPTION = "caption";

    /**
     * Persistent Attribute.
     */
    String PERSISTENT = "persistent";

    /**
     * Expression Attribute.
     */
    String EXPR = "expr";

    /**
     * Mutable Attribute.
     */
    String MUTABLE = "mutable";

    /**
     * Length Attribute.
     */
    String LENGTH = "length";
    
    /**
     * Cardinality Attribute.
     */
    String CARDINALITY = "cardinality";

    /**
     * MappedBy Attribute.
     */
    String MAPPEDBY = "mappedBy";

    /**
     * ID Tag.
     */
    String ID = "id";

    /**
     * Required Attribute.
     */
    String REQUIRED = "required";
    
    /**
     * Unique Attribute.
     */
    String UNIQUE = "unique";
    
    /**
     * Version Attribute.
     */
    String VERSION = "version";
    
    /**
     * Item Tag.
     */
    String ITEM = "item";
    
    /**
     * Message Tag.
     */
    String MESSAGE = "message";
    
    /**
     * Inline Attribute.
     */
    String INLINE = "inline";
    
    /**
     * Annotation Tag.
     */
    String ANNOTATION = "annotation";
    
    /**
     * Include Tag.
     */
    String INCLUDE = "include";
    
    /**
     * Include Element File Attribute.
     */
    String FILE = "file";
    
    /**
     * Function Tag.
     */
    String FUNCTION = "function";

    /**
     * Deprecated. Function Arguments Tag.
     */
    String ARGUMENTS = "arguments";

	/**
	 * Function return type tag.
	 */
	String RETURN_TYPE = "return-type";

    /**
     * Service Tag.
     */
    String SERVICE = "service";
    
    /**
     * Service method name attribute.
     */
    String METHOD = "method";
    
    /**
     * Filter Tag.
     */
    String FILTER = "filter";
    
    /**
     * Filter criteria attribute.
     */
    String CRITERIA = "criteria";
    
    /**
     * Filter order attribute.
     */
    String ORDER = "order";
    
    /**
     * Filter query attribute.
     */
    String QUERY = "query";
    
    /**
     * Generated attribute.
     */
    String GENERATED = "generated";
    
    /**
     * Text attribute of an annotation message.
     */
    String TEXT = "text";
    
    /**
     * Bundle attribute of an annotation message.
     */
    String BUNDLE = "bundle";
    
    /**
     * Tokens sub-element of an annotation message.
     */
    String TOKENS = "tokens";
    
    /**
     * Key attribute of an annotation message.
     */
    String KEY = "key";
    
    /**
     * EditMask tag.
     */
    String EDITMASK = "edit-mask";

    /**
     * DisplayMask tag
     */
    String DISPLAYMASK = "display-mask";
    
    /**
     * mask attribute
     */
    String MASK = "mask";
        
    /**
     * Validation element
     */
    String VALIDATION = "validation";
    
    /**
     * Extends element.
     */
    String EXTENDS = "extends";

	/**
	 * This is the view tag. The loader messages treat views alongside entities, and data
	 * properties are not allowed inside them.
	 */
	String VIEW = "view";

	/**
	 * This name serves both for source properties and for their "source" attribute, and source
	 * properties are not allowed in entities.
	 */
	String SOURCE = "source";
	
	/**
	 * The name in files is "filterExpr", which does not follow the constant name. Files and this
	 * constant must match exactly, including case.
	 */
	String SOURCE_FILTER = "filterExpr";
	
	/**
	 * The name in files is "indexExpr", which does not follow the constant name, and it must match
	 * exactly, including case.
	 */
	String SOURCE_INDEX = "indexExpr";

	/**
	 * Parameter tag.
	 */
	String PARAMETER = "parameter";

	/**
	 * Parameter attribute and deprecated parameters tag.
	 */
	String PARAMETERS = "parameters";
}
