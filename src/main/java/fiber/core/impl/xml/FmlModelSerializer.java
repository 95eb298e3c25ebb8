/*
 * Turns an in-memory model, or a single entity, into FML XML by building a dom4j tree and then
 * writing it to a Writer. saveModel and saveEntity first pick a serialization context, then walk
 * definitions and their children through the serialize methods. Each of those methods creates one
 * element, fills in its attributes and child elements, and recurses into nested type children,
 * styles and variants. The context records how the source XML was written (attribute versus
 * element, explicitly stated defaults, include files) so that the output can mirror it. It lives
 * in an instance field that is set when a save starts and cleared when it ends, so one instance
 * should run one save at a time. Write failures are reported to the BuildContext instead of being
 * thrown.
 */
package fiber.core.impl.xml;

import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Definition;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.ModelSerializer;
import fiber.core.api.SerializationContext;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.EntityChild;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.PropertyChild;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.service.Function;
import fiber.core.api.service.Parameter;
import fiber.core.api.service.ReturnTypeDeclaration;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.StyleChild;
import fiber.core.api.style.Validation;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceIdProperty;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.core.api.view.ViewChild;
import fiber.core.impl.entity.Expression;
import fiber.core.util.TypeUtility;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * FML XML file serialization.
 *
 */
public class FmlModelSerializer implements ModelSerializer
{
    /**
     * Set by initializeSerializationContext at the start of each save and nulled at the end.
     * Several serialize methods dereference it without a null check, so they may only run after
     * initializeSerializationContext.
     */
    private FmlSerializationContext fmlSerializationContext;
    /**
     * Read by serializeModel and skipDefinition. While false, include paths are written as include
     * elements, and definitions located in an include file are skipped.
     */
    private boolean expandIncludes = false;
    /**
     * When null, writeFml falls back to the tree's asXML() text, so none of the format settings
     * apply.
     */
    private OutputFormat outputFormat;

    /**
     * String values written for boolean attributes such as persistent, generated, required and
     * unique.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Creates serializer using the pretty-print format.
     *
     */
    public FmlModelSerializer()
    {
        // Pretty print puts nested elements on indented lines. The next two calls drop the
        // encoding and the XML declaration, so the output starts directly with the root element.
        outputFormat = OutputFormat.createPrettyPrint();
        outputFormat.setOmitEncoding(true);
        outputFormat.setSuppressDeclaration(true);
    }

    /**
     * Creates serializer using the specified format.
     *
     * @param outputFormat the output format
     * @see #setOutputFormat
     */
    public FmlModelSerializer(OutputFormat outputFormat)
    {
        // May be null, in which case writeFml writes the raw asXML() string instead of going
        // through an XMLWriter.
        this.outputFormat = outputFormat;
    }

    /**
     * Saves the entire model in XML format to the specified writer. If the model carries an FML serialization context
     * then it is used so this serialization can retain as much information as possible about the original XML file
     * (such as annotations, attributes, etc). Otherwise this serializer will still work but will not be able to provide
     * the finer details.
     *
     * @param model the model
     * @param buildContext the <code>BuildContext</code> for all errors, can either be a parse or model context
     * @param writer the destination writer
     * @return <code>true</code> if success (no errors)
     */
    public boolean saveModel(Model model, Writer writer, BuildContext buildContext)
    {
        // Marks the current error count so that only errors raised during this save decide the
        // return value. The pop below is always reached because the write's IOException is caught
        // here.
        buildContext.pushErrorCount();

        // The model's own context is reused only if it is an FmlSerializationContext. Any other
        // context, or null, yields a fresh one.
        initializeSerializationContext(model.getSerializationContext());

        // The complete document is built in memory before any of it is handed to the writer.
        Document modelDom = serializeModel(model);

        try
        {
            writeFml(modelDom, writer);
        }
        catch (IOException ex)
        {
            // The failure is recorded as an error, so it counts toward the result below instead of
            // propagating to the caller.
            buildContext.error("Error writing model XML: ", ex.getLocalizedMessage());
        }

        fmlSerializationContext = null; // cleanup

        // True only when no errors were recorded since the matching pushErrorCount.
        return (buildContext.popErrorCount() == 0);
    }

    /**
     * Saves the entire entity in XML format to the specified writer, using a new serialization context.
     *
     * @param entity the entity
     * @param buildContext  the <code>BuildContext</code> for all errors, can either be a parse or model context
     * @param writer    the destination writer
     * @return <code>true</code> if success (no errors)
     */
    public boolean saveEntity(Entity entity, Writer writer, BuildContext buildContext)
    {
        buildContext.pushErrorCount();

        // Passing null forces a new context, so no attribute-versus-element or explicit-default
        // hints from any earlier parse apply to this entity.
        initializeSerializationContext(null);

        // The entity element itself becomes the written root; no enclosing model element and no
        // model annotations are produced.
        Element entityElement = serializeEntity(entity);

        try
        {
            writeFml(entityElement, writer);
        }
        catch (IOException ex)
        {
            buildContext.error("Error writing entity XML: ", ex.getLocalizedMessage());
        }

        fmlSerializationContext = null; // cleanup

        return (buildContext.popErrorCount() == 0);
    }

    /**
     * Controls how the serializer handles included definitions. Currently includes are not yet supported.
     *
     * @param expandIncludes whether to expand included definitions into the top-level definitions
     */
    public void setExpandIncludes(boolean expandIncludes)
    {
        // Any call fails, so expandIncludes keeps its initial false value.
        throw new RuntimeException("includes are not currently supported");
    }

    // Return how the serializer handles XML includes or not. Currently includes are not yet supported.
    public boolean getExpandIncludes()
    {
        throw new RuntimeException("includes are not currently supported");
    }

    /**
     * Sets the output format to use. To save output text a plain format can be used instead of the default pretty format.
     *
     * @param outputFormat the output format
     */
    public void setOutputFormat(OutputFormat outputFormat)
    {
        // Takes effect on the next write. Passing null selects the unformatted asXML() output.
        this.outputFormat = outputFormat;
    }

    /**
     * Returns the output format used.
     *
     * @return the output format
     * @see #setOutputFormat
     */
    public OutputFormat getOutputFormat()
    {
        return outputFormat;
    }

    // -------------- Internal Methods -------------------

    protected void initializeSerializationContext(SerializationContext context)
    {
        // Use the context from the model if available. Otherwise create a new one.
        if (context instanceof FmlSerializationContext)
            fmlSerializationContext = (FmlSerializationContext)context;
        else
            fmlSerializationContext = new FmlSerializationContext();
    }

    /**
     * Builds a document whose root is a model element. It holds, in order, the model annotations,
     * one include element per recorded include path, and then one element per definition in the
     * model's definition order.
     */
    protected Document serializeModel(Model model)
    {
        Document modelDOM = DocumentHelper.createDocument();

        Element fiberRoot = Dom4jUtil.addNewElement(modelDOM, "model");
        modelDOM.setRootElement(fiberRoot);

        serializeAnnotations(fiberRoot, model);

        // include definitions
        if (!expandIncludes)
        {
            // Include paths come from the serialization context, not from the model's definitions.
            for (String path : fmlSerializationContext.getIncludes())
            {
                Dom4jUtil.addElement(fiberRoot, serializeInclude(path));
            }
        }

        // entity,service,style,...
        for (Definition definition : model.getDefinitions())
        {
            // The serialize methods return null for definitions loaded from an include file.
            if (definition.isEntity())
            {
                // Dispatch uses the definition's type flags, checked in the order entity, service,
                // style, view. An unknown kind only trips the assertion, and it is left out when
                // assertions are disabled.
                Dom4jUtil.addElement(fiberRoot, serializeEntity((Entity)definition));
            }
            else if (definition.isService())
            {
                Dom4jUtil.addElement(fiberRoot, serializeService((Service)definition));
            }
            else if (definition.isStyle())
            {
                Dom4jUtil.addElement(fiberRoot, serializeStyle((Style)definition));
            }
            else if (definition.isView())
            {
                Dom4jUtil.addElement(fiberRoot, serializeView((View)definition));
            }
            else
            {
                assert false : "unrecognized definition implementation: " + definition.getClass().getName();
            }
        }

        return modelDOM;
    }

    protected void serializeAnnotations(Element parent, Annotations object)
    {
        // Maps each group name to its items (item name to value). A group's item map may be null.
        Map<String, Map<String, String>> annotationMap = object.getAnnotationGroups();

        // An object with no annotation groups adds nothing to the parent.
        if (annotationMap.isEmpty())
            return;

        String group;
        String itemName;

        // Each group becomes one annotation element. For example, group g holding item k=v becomes
        // <annotation name="g" k="v"/> when the context recorded k as an attribute, and
        // <annotation name="g"><item name="k">v</item></annotation> otherwise.
        for (Map.Entry<String, Map<String, String>> entry : annotationMap.entrySet())
        {
            group = entry.getKey();

            Element annElement = Dom4jUtil.createElement("annotation");

            // Some groups are attributes, such as contains=true
            Dom4jUtil.addAttribute(annElement, "name", group);

            Map<String, String> items = entry.getValue();

            // items can be null for group attributes such as contains=true (no items)
            if (items != null)
            {
                for (Map.Entry<String, String> itemEntry : items.entrySet())
                {
                    itemName = itemEntry.getKey();

                    // The null check lets this method run without a context, in which case every
                    // item is written in element form.
                    if ((fmlSerializationContext != null)
                        && fmlSerializationContext.isAnnotationItemInAttribute(object, group, itemName))
                    {
                        Dom4jUtil.addAttribute(annElement, itemName, itemEntry.getValue());
                    }
                    else
                    {
                        Element item = Dom4jUtil.addNewElement(annElement, "item");

                        Dom4jUtil.addAttribute(item, "name", itemName);

                        item.addText(itemEntry.getValue());
                    }
                }
            }

            // The annotation is attached to the parent only after all its items have been added.
            Dom4jUtil.addElement(parent, annElement);
        }
    }

    /**
     * Writes an include reference as an empty include element whose file attribute holds the path.
     */
    protected Element serializeInclude(String path)
    {
        Element incElement = Dom4jUtil.createElement("include");

        Dom4jUtil.addAttribute(incElement, "file", path);

        return incElement;
    }

    protected Element serializeService(Service service)
    {
        // Definitions loaded from an include file return null here and produce no service element.
        if (skipDefinition(service))
        {
            return null;
        }

        Element serviceElement = Dom4jUtil.createElement("service");

        Dom4jUtil.addAttribute(serviceElement, "name", service.getName());

        serializeAnnotations(serviceElement, service);

        Element functionElement;

        // for all functions belonging to the service
        for (Function function : service.getFunctions())
        {
            functionElement = serializeFunction(function);
            serviceElement.add(functionElement);
        }

        return serviceElement;
    }

    protected Element serializeView(View view)
    {
        if (skipDefinition(view))
        {
            return null;
        }

        Element viewElement = Dom4jUtil.createElement("view");

        Dom4jUtil.addAttribute(viewElement, "name", view.getName());
        Dom4jUtil.addAttribute(viewElement, "order", view.getOrderExpression());

        serializeAnnotations(viewElement, view);
        // View children go through the same dispatcher as entity children, so properties, sources,
        // methods and filters are all handled by serializeTypeChild.
        serializeTypeChildren(viewElement, view);

        return viewElement;
    }

    protected Element serializeStyle(Style style)
    {
        if (skipDefinition(style))
        {
            return null;
        }

        Element styleElement = Dom4jUtil.createElement("style");

        // Name and extends are both optional; a null value leaves the attribute out entirely.
        if (style.getName() != null)
        {
            Dom4jUtil.addAttribute(styleElement, "name", style.getName());
        }

        if (style.getExtendsString() != null)
        {
            Dom4jUtil.addAttribute(styleElement, "extends", style.getExtendsString());
        }

        serializeAnnotations(styleElement, style);

        serializeStyleChildren(styleElement, style);

        return styleElement;
    }

    protected Element serializeFunction(Function function)
    {
        Element functionElement;

        // A Method instance becomes a method element, and any other function becomes a function
        // element, so entity methods and service functions share this code.
        if (function instanceof Method)
            functionElement = Dom4jUtil.createElement("method");
        else
            functionElement = Dom4jUtil.createElement("function");

        Dom4jUtil.addAttribute(functionElement, "name", function.getName());

        serializeAnnotations(functionElement, function);

        String parametersExpression = function.getParametersExpression();

        // A parameter expression written as text wins over individual declarations. Parameter
        // elements are produced only when no expression exists.
        if (parametersExpression != null)
        {
            // The same expression goes under arguments only if the context recorded it that way.
            // Otherwise, including when there is no context, it is written under parameters.
            if ((fmlSerializationContext != null)
                && fmlSerializationContext.isValueInAttribute(function, "arguments"))
            {
                Dom4jUtil.addAttribute(functionElement, "arguments", parametersExpression);
            }
            else
            {
                Dom4jUtil.addAttribute(functionElement, "parameters", parametersExpression);
            }
        }
        else
        {
            // Write out parameter declarations as elements
            for (Parameter param : function.getParameters())
            {
                functionElement.add(serializeParameter(param));
            }
        }

        // The return type follows the same pattern: expression text becomes a return-type
        // attribute, otherwise a return-type child element is built from the declaration.
        String returnTypeExpression = function.getReturnTypeExpression();

        if (returnTypeExpression != null)
        {
            Dom4jUtil.addAttribute(functionElement, "return-type", function.getReturnTypeExpression());
        }
        else
        {
            functionElement.add(serializeReturnType(function.getReturnTypeDeclaration()));
        }

        // Prototype functions get no expr attribute; every other function carries its body
        // expression there.
        if (! function.isPrototype())
        {
            Dom4jUtil.addAttribute(functionElement, "expr", function.getBodyExpression());
        }

        return functionElement;
    }

    protected Element serializeParameter(Parameter parameter)
    {
        Element paramElement = Dom4jUtil.createElement("parameter");

        Dom4jUtil.addAttribute(paramElement, "name", parameter.getName());
        Dom4jUtil.addAttribute(paramElement, "type", parameter.getTypeExpression());

        String defaultValueExpression = parameter.getDefaultValueExpression();

        // The default is optional, and a null expression omits the attribute.
        if (defaultValueExpression != null)
        {
            Dom4jUtil.addAttribute(paramElement, "default", defaultValueExpression);
        }

        serializeAnnotations(paramElement, parameter);

        return paramElement;
    }

    protected Element serializeReturnType(ReturnTypeDeclaration returnTypeDeclaration)
    {
        Element typeElement = Dom4jUtil.createElement("return-type");

        Dom4jUtil.addAttribute(typeElement, "type", returnTypeDeclaration.getTypeExpression());

        serializeAnnotations(typeElement, returnTypeDeclaration);

        return typeElement;
    }

    protected Element serializeEntity(Entity entity)
    {
        if (skipDefinition(entity))
        {
            return null;
        }

        Element entityElement = Dom4jUtil.createElement("entity");

        Dom4jUtil.addAttribute(entityElement, "name", entity.getName());

        // Non-persistent is treated as the default. The value false is written only when the
        // context says the source stated it explicitly.
        if (entity.isPersistentEntity())
        {
            Dom4jUtil.addAttribute(entityElement, "persistent", TRUE);
        }
        else if (fmlSerializationContext.isExplicitDefault(entity, "persistent"))
        {
            Dom4jUtil.addAttribute(entityElement, "persistent", FALSE);
        }

        serializeAnnotations(entityElement, entity);

        // Type children follow the annotations, in the entity's child order.
        serializeTypeChildren(entityElement, entity);

        return entityElement;
    }

    protected Element serializeTypeChild(StructuredTypeChild child)
    {
        Element element = null;

        // Checks run in this order and the first match wins. Inline and source children are
        // recognized only through their entity-child or view-child flags.
        if (child.isProperty())
        {
            element = serializeProperty((Property)child);
        }
        else if (child.isVariant())
        {
            element = serializeVariant((Variant)child);
        }
        else if (child.isMethod())
        {
            element = serializeFunction((Method)child);
        }
        else if (child.isFilter())
        {
            element = serializeFilter((Filter)child);
        }
        else if (child.isEntityChild() && ((EntityChild)child).isInline())
        {
            element = serializeInline((Inline)child);
        }
        else if (child.isViewChild() && ((ViewChild)child).isSource())
        {
            element = serializeSource((Source)child);
        }

        // unrecognized model implementation
        assert (element != null);

        // With assertions disabled, an unmatched child returns null to the caller.
        return element;
    }

    protected Element serializeProperty(Property property)
    {
        Element element = null;

        // Data properties split into id, version and plain; derived properties into constraint and
        // plain; source properties into id and plain. A property matching none of the three kinds
        // returns null.
        if (property.isData())
        {
            DataProperty dataProperty = (DataProperty)property;

            if (dataProperty.isId())
            {
                element = serializeIdProperty((IdProperty)dataProperty);
            }
            else if (dataProperty.isVersion())
            {
                element = serializeVersionProperty((VersionProperty)dataProperty);
            }
            else
            {
                element = serializeDataProperty(dataProperty);
            }
        }
        else if (property.isDerived())
        {
            DerivedProperty derivedProperty = (DerivedProperty)property;

            if (derivedProperty.isConstraint())
            {
                // A constraint is written as a constraint element rather than a property element,
                // though it is reached through the derived branch.
                element = serializeConstraint((Constraint)property);
            }
            else
            {
                element = serializeDerivedProperty(derivedProperty);
            }
        }
        else if (property.isSource())
        {
            SourceProperty sourceProperty = (SourceProperty)property;

            if (sourceProperty.isId())
            {
                element = serializeSourceIdProperty((SourceIdProperty)sourceProperty);
            }
            else
            {
                element = serializeSourceProperty(sourceProperty);
            }
        }

        return element;
    }

    protected Element serializeFilter(Filter filter)
    {
        Element element = null;

        // Criteria filters are checked before passthrough ones. A filter that is neither returns
        // null.
        if (filter.isCriteriaBased())
        {
            element = serializeCriteriaFilter((CriteriaFilter)filter);
        }
        else if (filter.isPassthrough())
        {
            element = serializePassthroughFilter((PassthroughFilter)filter);
        }

        return element;
    }

    protected Element serializeIdProperty(IdProperty id)
    {
        Element idElement = Dom4jUtil.createElement("id");

        Dom4jUtil.addAttribute(idElement, "name", id.getName());

        String typeExpression = id.getTypeExpression();

        Dom4jUtil.addAttribute(idElement, "type", typeExpression);

        // Indicate generated value explicitly if not the default, otherwise the value gets added when deserialized
        if (TypeUtility.isTypeExpressionNumeric(typeExpression))
        {
            // The default depends on the type. For types TypeUtility reports as numeric, generated
            // defaults to true; for other types it defaults to false. For example, a numeric id
            // with generated true and no explicit source attribute gets no attribute, while a
            // non-numeric id with generated true gets generated="true".
            if (! id.isGenerated())
            {
                Dom4jUtil.addAttribute(idElement, "generated", FALSE);
            }
            else if (fmlSerializationContext.isExplicitDefault(id, "generated"))
            {
                Dom4jUtil.addAttribute(idElement, "generated", TRUE);
            }
        }
        else if (id.isGenerated())
        {
            Dom4jUtil.addAttribute(idElement, "generated", TRUE);
        }
        else if (fmlSerializationContext.isExplicitDefault(id, "generated"))
        {
            Dom4jUtil.addAttribute(idElement, "generated", FALSE);
        }

        // A length of zero is left out. Any other value is written as its decimal string, so 255
        // becomes length="255".
        if (id.getLength() != 0)
        {
            Dom4jUtil.addAttribute(idElement, "length", String.valueOf(id.getLength()));
        }

        serializeAnnotations(idElement, id);

        return idElement;
    }

    protected Element serializeVersionProperty(VersionProperty version)
    {
        Element versionElement = Dom4jUtil.createElement("version");

        // Version elements carry only a name and annotations.
        Dom4jUtil.addAttribute(versionElement, "name", version.getName());

        serializeAnnotations(versionElement, version);

        return versionElement;
    }

    protected Element serializeDataProperty(DataProperty property)
    {
        Element dataElement = createPropertyElement(property);

        serializeAnnotations(dataElement, property);

        // Nested styles are written here. Expression children of a data property produce no
        // element, because only derived and source properties map them.
        serializePropertyChildren(dataElement, property);

        Dom4jUtil.addAttribute(dataElement, "type", property.getTypeExpression());

        Dom4jUtil.addAttribute(dataElement, "mappedBy", property.getMappedByExpression());

        // Indicate optional explicitly if not the default, otherwise the value gets added when deserialized
        if (! property.isOptional())
        {
            // Non-optional maps to required="true". Since optional is the default,
            // required="false" is written only when it was explicit in the source.
            Dom4jUtil.addAttribute(dataElement, "required", TRUE);
        }
        else if (fmlSerializationContext.isExplicitDefault(property, "required"))
        {
            Dom4jUtil.addAttribute(dataElement, "required", FALSE);
        }

        // Indicate unique explicitly if not the default, otherwise the value gets added when deserialized
        if (property.isUnique())
        {
            Dom4jUtil.addAttribute(dataElement, "unique", TRUE);
        }
        else if (fmlSerializationContext.isExplicitDefault(property, "unique"))
        {
            Dom4jUtil.addAttribute(dataElement, "unique", FALSE);
        }

        if (property.getLength() != 0)
        {
            Dom4jUtil.addAttribute(dataElement, "length", String.valueOf(property.getLength()));
        }

        // only output if specified, optional
        if (property.getCardinalityExpression() != null)
        {
            // The cardinality expression object is written through its toString form.
            Dom4jUtil.addAttribute(dataElement, "cardinality", property.getCardinalityExpression().toString());
        }

        // only output if specified, optional
        if (property.hasDefaultValue())
        {
            Dom4jUtil.addAttribute(dataElement, "default", property.getDefaultValue());
        }

        return dataElement;
    }

    protected Element serializeDerivedProperty(DerivedProperty property)
    {
        Element derivedElement = createPropertyElement(property);

        serializeAnnotations(derivedElement, property);

        serializePropertyChildren(derivedElement, property);

        // The type is optional for derived properties, and a null type omits the attribute.
        if (property.getTypeExpression() != null)
        {
            Dom4jUtil.addAttribute(derivedElement, "type", property.getTypeExpression());
        }

        // Passing hasExpressionChild as onlyIfAttribute avoids writing the value twice. When
        // serializePropertyChildren already wrote an expr child, the value is added only if the
        // context wants it as an attribute. A derived property with an expression child and no
        // recorded attribute therefore gets exactly one expr element.
        setDefinitionValue(derivedElement, property, "expr", property.getValueExpression(), hasExpressionChild(property));

        return derivedElement;
    }

    protected Element serializeConstraint(Constraint constraint)
    {
        Element constraintElement = Dom4jUtil.createElement("constraint");

        Dom4jUtil.addAttribute(constraintElement, "name", constraint.getName());

        serializeAnnotations(constraintElement, constraint);

        serializePropertyChildren(constraintElement, constraint);

        String styleName = constraint.getStyleName();

        // A constraint's style name is optional and omitted when null.
        if (styleName != null)
        {
            Dom4jUtil.addAttribute(constraintElement, "style", styleName);
        }

        setDefinitionValue(constraintElement, constraint, "expr", constraint.getValueExpression(), hasExpressionChild(constraint));

        return constraintElement;
    }

    protected Element serializeSourceIdProperty(SourceIdProperty idProperty)
    {
        // Uses the same id tag as a data id property, but carries style and a source value instead
        // of generated and length.
        Element sourceIdElement = Dom4jUtil.createElement("id");

        Dom4jUtil.addAttribute(sourceIdElement, "name", idProperty.getName());
        Dom4jUtil.addAttribute(sourceIdElement, "style", idProperty.getStyleName());

        serializeAnnotations(sourceIdElement, idProperty);

        serializePropertyChildren(sourceIdElement, idProperty);

        if (idProperty.getTypeExpression() != null)
        {
            Dom4jUtil.addAttribute(sourceIdElement, "type", idProperty.getTypeExpression());
        }

        // Expression children of source properties are already written as source elements, so the
        // value is added only when it belongs in an attribute.
        setDefinitionValue(sourceIdElement, idProperty, "source", idProperty.getSourceExpression(), hasExpressionChild(idProperty));

        return sourceIdElement;
    }

    protected Element serializeSourceProperty(SourceProperty sourceProperty)
    {
        Element sourcePropElement = createPropertyElement(sourceProperty);

        serializeAnnotations(sourcePropElement, sourceProperty);

        serializePropertyChildren(sourcePropElement, sourceProperty);

        if (sourceProperty.getTypeExpression() != null)
        {
            Dom4jUtil.addAttribute(sourcePropElement, "type", sourceProperty.getTypeExpression());
        }

        // Same rule as for source ids: an existing expression child suppresses a second source
        // element.
        setDefinitionValue(sourcePropElement, sourceProperty, "source", sourceProperty.getSourceExpression(), hasExpressionChild(sourceProperty));

        return sourcePropElement;
    }

    protected boolean hasExpressionChild(Property property)
    {
        // Returns on the first expression child; an empty child list yields false.
        for (PropertyChild child : property.getChildList())
        {
            if (child.isExpression())
            {
                return true;
            }
        }

        return false;
    }

    protected Element serializeVariant(Variant variant)
    {
        Element variantElement = Dom4jUtil.createElement("variant");

        serializeAnnotations(variantElement, variant);

        // With onlyIfAttribute false, a selector not recorded as an attribute becomes a selector
        // element, and a null or empty selector produces nothing.
        setDefinitionValue(variantElement, variant, "selector", variant.getSelectorExpression(), false);

        for (VariantCase varCase : variant.getCases())
        {
            // Each case is appended to the variant element in case order. It holds its value and
            // its own type children, which can include nested variants through serializeTypeChild.
            Element caseElement = Dom4jUtil.addNewElement(variantElement, "case");

            serializeAnnotations(caseElement, varCase);

            setDefinitionValue(caseElement, varCase, "value", varCase.getSelectorExpression(), false);

            serializeTypeChildren(caseElement, varCase);
        }

        // The default branch is optional; without it, no default element is written.
        if (variant.getDefault() != null)
        {
            Element variantDefaultElement = Dom4jUtil.addNewElement(variantElement, "default");

            serializeAnnotations(variantDefaultElement, variant.getDefault());

            serializeTypeChildren(variantDefaultElement, variant.getDefault());
        }

        return variantElement;
    }

    protected void serializeTypeChildren(Element parent, StructuredType type)
    {
        Element childElement;

        // Appends each child's element in the type's order. This method is shared by entities,
        // views, variant cases and variant defaults.
        for (StructuredTypeChild child : type.getTypeChildren())
        {
            childElement = serializeTypeChild(child);

            parent.add(childElement);
        }
    }

    protected void serializeStyleChildren(Element parent, Style style)
    {
        Element childElement;

        for (StyleChild styleChild : style.getChildList())
        {
            // Each child matches at most one branch. A child that is none of message, mask or
            // validation is skipped.
            if (styleChild.isMessage())
            {
                LocalizeableStyleMessage message = (LocalizeableStyleMessage)styleChild;

                childElement = Dom4jUtil.createElement("message");
                Dom4jUtil.addAttribute(childElement, "name", message.getName());
                // Text, bundle, key and tokens are each optional and written only when non-null.
                if (message.getText() != null)
                {
                    Dom4jUtil.addAttribute(childElement, "text", message.getText());
                }
                if (message.getBundle() != null)
                {
                    Dom4jUtil.addAttribute(childElement, "bundle", message.getBundle());
                }
                if (message.getKey() != null)
                {
                    Dom4jUtil.addAttribute(childElement, "key", message.getKey());
                }
                if (message.getTokens() != null)
                {
                    Dom4jUtil.addAttribute(childElement, "tokens", message.getTokens());
                }

                serializeAnnotations(childElement, message);

                parent.add(childElement);
            }
            else if (styleChild.isMask())
            {
                Mask mask = (Mask)styleChild;

                // The element name comes from the mask's own type string, so different mask kinds
                // produce differently named elements.
                childElement = Dom4jUtil.createElement(mask.getMaskType());

                serializeAnnotations(childElement, mask);

                // The mask pattern goes into a mask attribute or a mask CDATA element, depending
                // on how it was originally declared.
                setDefinitionValue(childElement, mask, "mask", mask.getMask(), false);

                parent.add(childElement);
            }
            else if (styleChild.isValidation())
            {
                Validation validation = (Validation)styleChild;

                childElement = Dom4jUtil.createElement("validation");
                Dom4jUtil.addAttribute(childElement, "name", validation.getName());
                if (validation.getText() != null)
                {
                    Dom4jUtil.addAttribute(childElement, "text", validation.getText());
                }
                if (validation.getBundle() != null)
                {
                    Dom4jUtil.addAttribute(childElement, "bundle", validation.getBundle());
                }
                if (validation.getKey() != null)
                {
                    Dom4jUtil.addAttribute(childElement, "key", validation.getKey());
                }
                if (validation.getTokens() != null)
                {
                    Dom4jUtil.addAttribute(childElement, "tokens", validation.getTokens());
                }

                serializeAnnotations(childElement, validation);

                // The validation expression follows the same attribute-or-element rule, after the
                // annotations.
                setDefinitionValue(childElement, validation, "expr", validation.getValidationExpression(), false);

                parent.add(childElement);
            }
        }
    }

    protected Element serializeInline(Inline inline)
    {
        Element inlineElement = Dom4jUtil.createElement("inline");

        // An inline refers to another entity only by name, so none of that entity's children are
        // written here.
        Dom4jUtil.addAttribute(inlineElement, "entity", inline.getEntityName());

        serializeAnnotations(inlineElement, inline);

        return inlineElement;
    }

    protected Element serializeCriteriaFilter(CriteriaFilter filter)
    {
        Element filterElement = createFilterElement(filter);

        // Criteria and order are both written as attributes on the shared filter element.
        Dom4jUtil.addAttribute(filterElement, "criteria", filter.getCriteriaExpression());
        Dom4jUtil.addAttribute(filterElement, "order", filter.getOrderExpression());

        return filterElement;
    }

    protected Element serializePassthroughFilter(PassthroughFilter filter)
    {
        Element filterElement = createFilterElement(filter);

        Dom4jUtil.addAttribute(filterElement, "arguments", filter.getArgumentsExpression());

        // The query keeps its original form: an attribute if it was declared that way, otherwise a
        // CDATA element when it is non-empty.
        setDefinitionValue(filterElement, filter, "query", filter.getQuery(), false);

        return filterElement;
    }

    /**
     * Shared start for every filter kind: name and annotations first, with kind-specific
     * attributes added by the caller afterwards.
     */
    protected Element createFilterElement(Filter filter)
    {
        Element filterElement = Dom4jUtil.createElement("filter");

        Dom4jUtil.addAttribute(filterElement, "name", filter.getName());

        serializeAnnotations(filterElement, filter);

        return filterElement;
    }

    protected Element createPropertyElement(Property property)
    {
        // Only name and style are set here; callers add annotations, children, type and value.
        Element propertyElement = Dom4jUtil.createElement("property");

        Dom4jUtil.addAttribute(propertyElement, "name", property.getName());
        Dom4jUtil.addAttribute(propertyElement, "style", property.getStyleName());

        return propertyElement;
    }

    protected void serializePropertyChildren(Element element, Property property)
    {
        for (PropertyChild child : property.getChildList())
        {
            if (child.isStyle())
            {
                // A style nested in a property is serialized as a full style element, including
                // its own children.
                Element styleElement = serializeStyle((Style)child);

                element.add(styleElement);
            }
            else if (child.isExpression())
            {
                // Expression children become CDATA elements named expr for derived properties and
                // source for source properties. Other property kinds write nothing for them.
                if (property.isDerived())
                {
                    Dom4jUtil.addNewElement(element, "expr").addCDATA(((Expression)child).getExpression());
                }
                else if (property.isSource())
                {
                    Dom4jUtil.addNewElement(element, "source").addCDATA(((Expression)child).getExpression());
                }
            }
        }
    }

    protected Element serializeSource(Source source)
    {
        Element sourceElement = Dom4jUtil.createElement("source");

        Dom4jUtil.addAttribute(sourceElement, "name", source.getName());
        Dom4jUtil.addAttribute(sourceElement, "type", source.getTypeExpression());

        serializeAnnotations(sourceElement, source);

        // Index and filter expressions use element form unless recorded as attributes, and each is
        // written independently of the other.
        setDefinitionValue(sourceElement, source, "indexExpr", source.getIndexExpression(), false);
        setDefinitionValue(sourceElement, source, "filterExpr", source.getFilterExpression(), false);

        return sourceElement;
    }

    // If the definition was initially declared with an attribute then put it back into an attribute.
    protected void setDefinitionValue(Element parent, Declaration declaration, String name, String value, boolean onlyIfAttribute)
    {
        // The context decides, per declaration and name, whether the source used an attribute. For
        // example, a passthrough filter's query recorded as an attribute comes back as
        // query="..."; otherwise a non-empty query becomes a query element holding CDATA.
        if (fmlSerializationContext.isValueInAttribute(declaration, name))
        {
            Dom4jUtil.addAttribute(parent, name, value);
        }
        else if (! onlyIfAttribute)
        {
            // Empty values produce no element
            if ((value != null) && (! value.equals("")))
            {
                Dom4jUtil.addNewElement(parent, name).addCDATA(value);
            }
        }
    }

    // Only serialize a definition if it was not pre-loaded from an include file.
    protected boolean skipDefinition(Definition definition)
    {
        // Returns false at once whenever expandIncludes is true.
        if (expandIncludes)
            return false;

        Location location = definition.getLocation();

        // A definition is skipped when its location's path is one of the context's include
        // location paths. Definitions without a location are always kept.
        return ((location != null) &&
                fmlSerializationContext.getIncludeLocationPaths().contains(location.getPath()));
    }

    private void writeFml(Branch xml, Writer writer)
        throws IOException
    {
        // The branch may be a whole Document from saveModel or a single Element from saveEntity,
        // and both are written the same way.
        if (outputFormat != null)
        {
            XMLWriter xmlPrettyWriter = new XMLWriter(writer, outputFormat);
            xmlPrettyWriter.write(xml);
        }
        else
        {
            // Without a format, the tree's compact XML string is written in one call.
            writer.write(xml.asXML());
        }
    }
}
