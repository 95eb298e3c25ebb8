package fiber.core.impl.xml;

/**
 * Error messages for the XML loader.
 */
interface XmlLoaderMessages {

	/**
	 * Error message: could not find the given file.
	 */
    String FILE_NOT_FOUND = "File \"{0}\" not found";
    
	/**
	 * Error message: could not create input stream for the file.
	 */
    String INPUTSTREAM_CREATION_FAILED = "Inputstream creation failed for the file \"{0}\"";
	
    /**
     * Error message: parsing the XML failed.
     */
    String XML_PARSE_ERROR = "XML parse error : {0}";

    /**
	 * Error message: tag not allowed.
	 */
    String ELEMENT_NOT_ALLOWED_HERE = "element \"{0}\" not allowed here";
    
    /**
	 * Error message: tag not allowed in non-persistent entity.
	 */
    String ELEMENT_NOT_ALLOWED_NONPERSIST = "element \"{0}\" is not allowed in the non-persistent entity \"{1}\"";
    
	/**
	 * Error message: type already has definition.
	 */
    String TYPE_ALREADY_DEFINED = "type \"{0}\" already defined";
    
	/**
	 * Error message: entity already has definition.
	 */
    String ENTITY_ALREADY_DEFINED = "entity \"{0}\" already defined at {1}";
   
	/**
	 * Error message: function already has definition
	 */
	String FUNCTION_ALREADY_DEFINED = "function \"{0}\" already defined at {1}";

	/**
	 * Error message: parameter already exists
	 */
	String PARAMETER_ALREADY_DEFINED = "parameter \"{0}\" already defined at {1}";

	/**
	 * Error message: view already has definition.
	 */
	String VIEW_ALREADY_DEFINED = "view \"{0}\" already defined";

	/**
	 * Error message: attribute is required on this element.
	 */
    String NAME_ATTR_REQUIRED = "the \"{0}\" attribute is required on this element";
    
	/**
	 * Error message: both attribute and child tag are specified
	 */
    String ATTRIBUTE_AND_CHILD_TAG_SPECIFIED = "both attribute and child tag have been specified for \"{0}\"";
    
    /**
     * Error message: service already has definition.
     */
    String SERVICE_ALREADY_DEFINED = "service \"{0}\" already defined at {1}";
    
    /**
     * Error message: style already has definition.
     */
    String STYLE_ALREADY_DEFINED = "style \"{0}\" already defined at {1}";
		
    /**
	 * An include file with the given filename was already processed and is skipped.
	 */
	String INCLUDE_FILE_SKIPPED = "Skipping already processed include file \"{0}\"";
    
	/**
	 * Error message: 'type' attribute missing from data property declaration.
	 */
	String TYPE_ATTRIBUTE_MISSING_FROM_DATA_PROPERTY = "type attribute missing from data property (\"{0}\")";
	
	/**
	 * Error message: 'required' or 'cardinality' attribute on mapped data property.
	 */
	String REQUIRED_OR_CARDINALITY_ON_MAPPEDBY_PROPERTY = "the attributes 'cardinality' and 'required' must not be specified "+
														   "on mappedBy data property \"{0}\"";

	/**
	 * Error message: 'length' attribute on derived property.
	 */
	String LENGTH_ATTRIBUTE_ON_DERIVED_PROPERTY = "length attribute is not meaningful on derived property (\"{0}\")";
	
	/**
	 * Error message: 'required' attribute on derived property.
	 */
	String REQUIRED_ATTRIBUTE_ON_DERIVED_PROPERTY = "required attribute is not meaningful on derived property (\"{0}\")";
	
	/**
	 * Error message: 'unique' attribute on derived property.
	 */
	String UNIQUE_ATTRIBUTE_ON_DERIVED_PROPERTY = "unique attribute is not meaningful on derived property (\"{0}\")";
	
	/**
	 * Error message: 'cardinality' attribute on derived property.
	 */
	String CARDINALITY_ATTRIBUTE_ON_DERIVED_PROPERTY = "cardinality attribute is not meaningful on derived property (\"{0}\")";
	
	/**
	 * Error message: 'mappedBy' attribute on derived property.
	 */
	String MAPPEDBY_ATTRIBUTE_ON_DERIVED_PROPERTY = "mappedBy attribute is not meaningful on derived property (\"{0}\")";
	
	/**
	 * Error message: 'default' attribute on derived property.
	 */
	String DEFAULT_ATTRIBUTE_ON_DERIVED_PROPERTY = "default attribute is not meaningful on derived property (\"{0}\")";
	
	/**
	 * This message has no placeholder and takes no arguments.
	 */
	String UNABLE_TO_DERIVE_VALID_DOMAIN_NAME_FROM_LOCATION = "unable to derive valid domain name from location";
	
	/**
	 * {0} is the element name.
	 */
	String ELEMENT_NOT_ALLOWED_INSIDE_VARIANT = "element \"{0}\" not allowed inside variant"; 
	
	/**
	 * {0} names the item that was given more than one value.
	 */
	String TOO_MANY_VALUES_SPECIFIED = "too many values specified for \"{0}\"";
	
	/**
	 * {0} names the missing attribute or child tag.
	 */
	String MISSING_REQUIRED_ATTRIBUTE_OR_CHILD_TAG = "missing required attribute or child tag \"{0}\"";
	
	/**
	 * This message has no placeholder. It covers a filter that sets a query together with criteria
	 * and order.
	 */
	String INVALID_FILTER_ATTRIBUTES = "filter with query cannot specify criteria and order.";
	
	/**
	 * The placeholders run item first, then group.
	 */
	String DUPLICATE_ANNOTATIONS = "Annotation item \"{0}\" used multiple times in annotation group \"{1}\".  Duplicate annotation items not allowed.";
	
	/**
	 * {0} is the group name.
	 */
	String DUPLICATE_ANNOTATION_GROUP = "Annotation group \"{0}\" declared multiple times.  Duplicate annotation groups are not allowed.";
	
	/**
	 * This message has no placeholder.
	 */
	String ZERO_ASPECT_STYLE = "A style must contain at least one aspect";
	
	/**
	 * Error string for when we encounter a bad cardinality string
	 */
	String BAD_CARDINALITY_STRING = "An invalid value for cardinality was encountered: \"{0}\"";
	
	/**
	 * {0} is the element name.
	 */
	String ELEMENT_NOT_ALLOWED_IN_ENTITY = "Element \"{0}\" is not allowed in entities.";
	
	/**
	 * {0} is the element name.
	 */
	String ELEMENT_NOT_ALLOWED_IN_VIEW = "Element \"{0}\" is not allowed in views.";
	
	/**
	 * {0} is the property name.
	 */
	String SOURCE_ATTRIBUTE_MISSING_FROM_SOURCE_PROPERTY = "source attribute missing from source property (\"{0}\")";
	
	/**
	 * {0} names the source.
	 */
	String TYPE_ATTRIBUTE_MISSING_FROM_SOURCE = "type attribute missing from source (\"{0}\")";

	/**
	 * {0} is the property name.
	 */
	String VALUE_EXPR_WITH_SOURCE_EXPR = "Value expression and source expression cannot be specified on the same property: \"{0}\".";
	
	/**
	 * {0} is the property and {1} is the entity.
	 */
	String SOURCE_PROPERTY_IN_ENTITY = "Source property \"{0}\" cannot be declared inside entity \"{1}\".";
	
	/**
	 * {0} is the property and {1} is the view.
	 */
	String DATA_PROPERTY_IN_VIEW = "Data property \"{0}\" cannot be declared inside view \"{1}\".";
	
	/**
	 * {0} is the function name.
	 */
	String ARGUMENTS_AND_PARAMETERS_ON_FUNCTION = "Function \"{0}\" must not specify both 'parameters' and 'arguments'. Either one is valid, but 'parameters' is recommended.";
	
	/**
	 * {0} names the parameter.
	 */
	String TYPE_ATTRIBUTE_MISSING_FROM_PARAMETER = "type attribute missing from parameter declaration (\"{0}\")";
	
	/**
	 * This message has no placeholder.
	 */
	String TYPE_ATTRIBUTE_MISSING_FROM_RETURN_TYPE = "type attribute missing from return type declaration";

	/**
	 * {0} is the function name.
	 */
	String PARAMETER_ATTRIBUTE_AND_CHILD_TAG = "Function \"{0}\" must not specify parameters with attribute and child tags at the same time.";
	
	/**
	 * {0} is the function name.
	 */
	String RETURN_TYPE_ATTRIBUTE_AND_CHILD_TAG = "Function \"{0}\" must not specify return type with attribute and child tag at the same time.";
	
	/**
	 * {0} is the function name.
	 */
	String RETURN_TYPE_REQUIRED = "Function \"{0}\" must specify return type, with either attribute or child tag.";
}
