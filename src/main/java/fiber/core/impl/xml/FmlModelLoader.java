package fiber.core.impl.xml;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.IncludeHandler;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.ModelLoader;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.service.Function;
import fiber.core.api.service.Parameter;
import fiber.core.api.service.ReturnTypeDeclaration;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.entity.Expression;
import fiber.core.impl.xml.located.LocatedElement;
import fiber.core.util.NameUtil;
import fiber.core.util.StringUtils;
import fiber.core.util.TypeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.validation.Schema;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;

public class FmlModelLoader implements ModelLoader
{

    /** Extension for Fiber Model Language files. */

    public static final String FML_EXT = ".fml"; //$NON-NLS-1$

    /** Factory for creating all model elements. */

    protected final DefinitionFactory definitionFactory;

    /** Build Context for the current build. */

    protected BuildContext buildContext;

    /** Current Location used for all errors and generated elements. */

    protected Location location;

    /** Context that holds serialization information. */

    protected FmlSerializationContext fmlSerializationContext;

    /** Default handler for includes. */

    protected final FileIncludeHandler default_handler = new FileIncludeHandler();

    /** Current include handler. */

    protected IncludeHandler includeHandler = default_handler;

    /** List of included files in the current build. */

    protected List<Location> includeList;

    /** Annotation validators passed to each loaded model. */

    protected final Collection<Class<? extends AnnotationValidator>> annotationValidators;

    private static final String UNCHECKED = "unchecked"; //$NON-NLS-1$

    /**
     * Set only while an entity or view is being loaded, and null otherwise.
     */
    private StructuredType ambientType;

    /**
     * Constructor
     * 
     * @param definitionFactory
     *            - factory for creating all model elements.
     */
    public FmlModelLoader(DefinitionFactory definitionFactory)
    {
        super();
        this.definitionFactory = definitionFactory;
        // A LinkedHashSet ignores repeated registrations and keeps registration order.
        this.annotationValidators = new LinkedHashSet<Class<? extends AnnotationValidator>>();
    }

    /**
     * This copy is used only for includes. buildContext and location are left unset here because
     * loadModel assigns both before any element is read. ambientType starts as null.
     */
    private FmlModelLoader(FmlModelLoader original)
    {
        this.definitionFactory = original.definitionFactory;
        this.includeHandler = original.includeHandler;
        this.includeList = original.includeList;
        this.annotationValidators = original.annotationValidators;
        this.fmlSerializationContext = original.fmlSerializationContext;
    }

    /**
     * @see fiber.core.api.ModelLoader#loadModel(java.io.File, fiber.core.api.BuildContext)
     */

    public Model loadModel(File file, BuildContext buildContext)
    {
        return loadModel(file, buildContext, true);
    }

    /**
     * @see fiber.core.api.ModelLoader#loadModel(java.io.File, fiber.core.api.BuildContext, boolean)
     */

    public Model loadModel(File file, BuildContext buildContext, boolean resolve)
    {
        Model model = null;

        // A missing or unreadable file is reported on buildContext and gives a null model.
        if (file.exists())
        {

            Reader in = null;
            try
            {
                in = new InputStreamReader(new FileInputStream(file), "UTF-8"); //$NON-NLS-1$
            }
            catch (UnsupportedEncodingException e)
            {
                buildContext.error("Inputstream creation failed for the file \"{0}\"", file.getAbsolutePath());// $NON-NLS-1$
            }
            catch (FileNotFoundException e)
            {
                buildContext.error("File \"{0}\" not found", file.getAbsolutePath()); //$NON-NLS-1$
            }

            if (in != null)
            {
                try
                {
                    model = loadModel(in, new LocationImpl(file.getAbsolutePath()), buildContext, resolve);
                }
                finally
                {
                    // As for include readers, a failure to close is ignored.
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        else
        {
            buildContext.error("File \"{0}\" not found", file.getAbsolutePath()); //$NON-NLS-1$
        }
        return model;
    }

    /**
     * @see fiber.core.api.ModelLoader#loadModel(java.io.Reader, fiber.core.api.Location, fiber.core.api.BuildContext)
     */

    public Model loadModel(Reader reader, Location location, BuildContext buildContext)
    {
        return loadModel(reader, location, buildContext, true);
    }

    /**
     * @see fiber.core.api.ModelLoader#loadModel(java.io.Reader, fiber.core.api.Location, fiber.core.api.BuildContext,
     *      boolean)
     */

    public Model loadModel(Reader reader, Location location, BuildContext buildContext, boolean resolve)
    {
        // Balanced by the pop at the end. The model is returned only if no error was counted
        // during this load, including errors from includes and resolution.
        buildContext.pushErrorCount();

        this.buildContext = buildContext;
        this.location = location;

        Model model = null;
        String name = null;

        if (location != null)
        {
            name = NameUtil.getFilenameStemFromPath(location.getPath());
            name = NameUtil.makeValidName(name);
        }

        // A null location, or a stem that yields an empty name, is reported and nothing is parsed.
        if (name == null || name.length() == 0)
        {
            buildContext.error("unable to derive valid domain name from location"); //$NON-NLS-1$
        }
        else
        {
            try
            {
                SAXReader modelReader = ModelReader.getInstance(buildContext);
                // With no reader the model stays null.
                if (modelReader != null)
                {
                    model = loadDocument(modelReader.read(reader), name, resolve);
                }
            }
            catch (DocumentException e)
            {
                buildContext.error(location, "XML parse error : {0}", e.getLocalizedMessage()); //$NON-NLS-1$
            }
        }

        // Only this loader's reference is dropped. A nested loader made by processInclude clears
        // its own field, so the list object it shares with its parent stays in use until the outer
        // load ends. A later load on this instance starts with no include list.
        includeList = null;
        return buildContext.popErrorCount() == 0 ? model : null;
    }

    /**
     * Loads a single entity from a Reader.
     * 
     * @param reader
     *            source to load definition from
     * @param location
     *            path to the file from which this definition is derived
     * @param buildContext
     *            contains information about the build
     * @return the entity loaded from the reader or null on error
     */

    public Entity loadEntity(Reader reader, Location location, BuildContext buildContext)
    {
        this.buildContext = buildContext;
        this.buildContext.pushErrorCount();

        this.location = location;

        Entity entity = null;

        try
        {
            // The entity document is read without validation. It is validated below, only after it
            // has been placed under a model root, because the schema is applied to a document
            // shaped like a full model file.
            SAXReader modelReader = ModelReader.getNonValidatingInstance(buildContext);
            if (modelReader != null)
            {
                Document entityDocument = modelReader.read(reader);

                Element rootEntityElement = entityDocument.getRootElement();
                Element modelElement = Dom4jUtil.createElement("model"); //$NON-NLS-1$
                // The original root moves under the synthetic model element. The reference kept in
                // rootEntityElement is still the element parsed below.
                modelElement.add(rootEntityElement);
                entityDocument.setRootElement(modelElement);

                Schema schema = ModelReader.getFiberSchema(buildContext);
                schema.newValidator().validate(new DocumentSource(entityDocument));
                entity = loadEntity(rootEntityElement);
            }
        }
        catch (Exception e)
        {
            buildContext.error(location, "XML parse error : {0}", e.getLocalizedMessage()); //$NON-NLS-1$
        }

        return buildContext.popErrorCount() == 0 ? entity : null;
    }

    /**
     * Includes are not currently supported; this method always throws.
     * 
     * @param includeHandler
     *            - ignored
     */

    public void setIncludeHandler(IncludeHandler includeHandler)
    {
        throw new RuntimeException("includes are not currently supported"); //$NON-NLS-1$
    }

    /**
     * Returns the currently set include handler.
     * 
     * @return the currently set include handler.
     */

    public IncludeHandler getIncludeHandler()
    {
        return includeHandler;
    }

    /*
     * ###################################################################### Protected Methods
     * ###################################################################### 
     */
    /**
     * Loads the model document.
     * 
     * @param document - DOM containing the XML document defining the model
     * @param name - name of the model, used for qualifying all entities. generally derived from file name
     * @param resolve - if definitions should be resolved and linked
     * 
     * @return The root Model object if successfully loaded.
     */
    protected Model loadDocument(Document document, String name, boolean resolve)
    {
        this.buildContext.pushErrorCount();

        Element element = document.getRootElement();

        Model model = definitionFactory.newModel(this.annotationValidators);
        if (fmlSerializationContext == null)
        {
            // Created once per loader and handed to include loaders by the copy constructor, so
            // every included model registers into the same context as the including one.
            fmlSerializationContext = new FmlSerializationContext();
        }
        model.setSerializationContext(fmlSerializationContext);
        model.setName(name);
        model.setLocation(location);

        modelChildElements(model, element);

        // Resolution runs only when nothing failed during this load. It also runs after
        // modelChildElements, so definitions merged from includes are present when the model
        // resolves.
        if (resolve && this.buildContext.getCurrentErrorCount() == 0)
        {
            model.resolve(buildContext);
        }

        return this.buildContext.popErrorCount() == 0 ? model : null;
    }

    /**
     * Parses and stores the child elements of the root model element.
     * 
     * @param model - model rquiring population of child elements
     * @param element - DOM containing the XML document defining the model
     */
    protected void modelChildElements(Model model, Element element)
    {
        for (Element child : element.elements())
        {
            String childName = child.getName();
            if (childName.equals("entity")) //$NON-NLS-1$
            {
                Entity childEntity = loadEntity(child);
                if (childEntity != null)
                {
                    Entity existingEntity = model.getEntity(childEntity.getName());
                    if (existingEntity != null)
                    {
                        this.buildContext.error(childEntity.getLocation(), "entity \"{0}\" already defined at {1}", //$NON-NLS-1$
                                existingEntity.getName(), existingEntity.getLocation());
                    }
                    else
                    {
                        // A duplicate is reported above and not added (the model rejects it). The
                        // recorded error makes the whole load return null.
                        model.addEntity(childEntity);
                    }
                }
            }
            else if (childName.equals("service")) //$NON-NLS-1$
            {
                Service service = loadService(child);
                if (service != null)
                {
                    Service existingService = model.getService(service.getName());
                    if (existingService != null)
                    {
                        this.buildContext.error(location, "service \"{0}\" already defined at {1}", //$NON-NLS-1$
                                existingService.getName(), existingService.getLocation());
                    }
                    else
                    {
                        model.addService(service);
                    }
                }
            }
            else if (childName.equals("style")) //$NON-NLS-1$
            {
                Style style = loadStyle(child, true);
                if (style != null)
                {
                    Style existingStyle = model.getStyle(style.getName());
                    if (existingStyle != null)
                    {
                        this.buildContext.error(location, "style \"{0}\" already defined at {1}", //$NON-NLS-1$
                                existingStyle.getName(), existingStyle.getLocation());
                    }
                    else
                    {
                        model.addStyle(style);
                    }
                }
            }
            else if (childName.equals("annotation")) //$NON-NLS-1$
            {
                processAnnotations(model, child);
            }
            else if (childName.equals("include")) //$NON-NLS-1$
            {
                processInclude(model, child);
            }
            else if (childName.equals("view")) //$NON-NLS-1$
            {
                View view = loadView(child);

                if (view != null)
                {
                    View existingView = model.getView(view.getName());
                    if (existingView != null)
                    {
                        this.buildContext.error(location, "view \"{0}\" already defined", //$NON-NLS-1$
                                existingView.getName(), existingView.getLocation());
                    }
                    else
                    {
                        model.addView(view);
                    }
                }
            }
            else
            {
                this.buildContext.error(getLocation(child), "element \"{0}\" not allowed here", childName); //$NON-NLS-1$
            }
        }
    }

    /**
     * Parses and stores a style definition
     * 
     * @param element
     *            - DOM for the style to be loaded.
     * @return The style definition or <code>null</code> in case of errors.
     */

    protected Style loadStyle(Element element, boolean isTopLevel)
    {
        Location location = getLocation(element);
        String name = element.attributeValue("name"); //$NON-NLS-1$

        String value = element.attributeValue("extends"); //$NON-NLS-1$
        Style style = this.definitionFactory.newStyle(location, name, value, isTopLevel);

        styleChildElements(style, element);

        return style;
    }

    /**
     * Stores the child elements of a style definition.
     * 
     * @param style
     *            - style to which the child elements are to be added
     * @param element
     *            - DOM for the style to be loaded.
     */

    protected void styleChildElements(Style style, Element element)
    {
        int editMaskCount = 0;
        int displayMaskCount = 0;

        // If a style doesn't specify anything, it is useless. Issue an error.
        // This test isn't perfect, since it doesn't check for an empty style
        // after the derived style has been loaded. Thus, an empty style that
        // extends from another empty style will not produce an error, but then
        // again, the style has no effect, since all the styles are empty.

        if (element.elements().size() == 0 && style.getExtendsString() == null)
        {
            this.buildContext.error(style.getLocation(), "A style must contain at least one aspect"); //$NON-NLS-1$
            return;
        }

        for (Element child : element.elements())
        {
            Location location = getLocation(child);
            String childName = child.getName();
            if (childName.equals("message")) //$NON-NLS-1$
            {
                // message child node parsing

                String name = child.attributeValue("name"); //$NON-NLS-1$
                String bundleExpr = child.attributeValue("bundle"); //$NON-NLS-1$
                String keyExpr = child.attributeValue("key"); //$NON-NLS-1$

                String textExpr = child.attributeValue("text"); //$NON-NLS-1$

                // get tokens expression for text attribute, if they exist

                String tokensExpr = child.attributeValue("tokens"); //$NON-NLS-1$

                LocalizeableStyleMessage messageAspect = this.definitionFactory.newLocalizeableStyleMessage(location,
                        name, bundleExpr, keyExpr, textExpr, tokensExpr);
                processAllAnnotations(messageAspect, child);

                style.addChild(messageAspect);
            }
            else if (childName.equals("edit-mask") || childName.equals("display-mask")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                // only one edit-mask or display-mask can be processed

                if (childName.equals("edit-mask")) //$NON-NLS-1$
                {
                    if (editMaskCount > 0)
                    {
                        this.buildContext.error(location, "too many values specified for \"{0}\"", "edit-mask"); //$NON-NLS-1$ //$NON-NLS-2$
                        // A second edit-mask or display-mask ends processing of the whole style.
                        // Children after it are not read.
                        return;
                    }

                    editMaskCount++;
                }
                else
                {
                    if (displayMaskCount > 0)
                    {
                        this.buildContext.error(location, "too many values specified for \"{0}\"", "display-mask"); //$NON-NLS-1$ //$NON-NLS-2$
                        return;
                    }

                    displayMaskCount++;
                }

                // check for message with same name already defined

                LocalizeableStyleMessage existingMsg = style.getMessageAspect(childName);
                if (existingMsg != null)
                {
                    this.buildContext.error(location, "too many values specified for \"{0}\"", childName); //$NON-NLS-1$
                    return;
                }

                String maskString = getDefinitionValue(location, child, "mask", true, true); //$NON-NLS-1$

                Mask mask = this.definitionFactory.newMask(location, maskString, childName);
                style.addChild(mask);

                for (Iterator<Element> i = child.elements("annotation").iterator(); i.hasNext();) //$NON-NLS-1$
                {
                    processAnnotations(mask, i.next());
                }

                if (fmlSerializationContext != null && child.attributeValue("mask") != null)
                {
                    fmlSerializationContext.registerValueInAttribute(mask, "mask");
                }
            }
            else if (childName.equals("validation"))
            {
                String bundleExpr = child.attributeValue("bundle"); //$NON-NLS-1$
                String keyExpr = child.attributeValue("key"); //$NON-NLS-1$

                String textExpr = child.attributeValue("text"); //$NON-NLS-1$

                // get tokens expression for text attribute, if they exist

                String tokensExpr = child.attributeValue("tokens"); //$NON-NLS-1$
                String validationString = getDefinitionValue(location, child, "expr", false, true); //$NON-NLS-1$

                Validation validation = this.definitionFactory.newValidation(location, bundleExpr, keyExpr, textExpr,
                        tokensExpr, validationString);
                style.addChild(validation);

                for (Iterator<Element> i = child.elements("annotation").iterator(); i.hasNext();) //$NON-NLS-1$
                {
                    processAnnotations(validation, i.next());
                }

                if (fmlSerializationContext != null && child.attributeValue("expr") != null)
                {
                    fmlSerializationContext.registerValueInAttribute(validation, "expr");
                }
            }
            else if (childName.equals("annotation")) //$NON-NLS-1$
            {
                processAnnotations(style, child);
            }
            else
            {
                this.buildContext.error(getLocation(child), "element \"{0}\" not allowed here", childName); //$NON-NLS-1$
            }
        }
    }

    /**
     * Parses and stores an Entity definition
     * 
     * @param element
     *            - DOM for the entity to be loaded.
     * @return The entity definition or <code>null</code> in case of errors.
     */

    protected Entity loadEntity(Element element)
    {
        Location location = getLocation(element);
        String name = element.attributeValue("name"); //$NON-NLS-1$

        boolean persistent = Dom4jUtil.getBooleanAttribute(element, "persistent", false); //$NON-NLS-1$
        // persistent defaults to false, so an entity without the attribute goes through newEntity.
        Entity entity = persistent ? this.definitionFactory.newPersistentEntity(location, name)
                : this.definitionFactory.newEntity(location, name);
        if (entity != null)
        {
            // Records that persistent="false" was written out explicitly even though false is the
            // default.
            if (fmlSerializationContext != null && element.attributeValue("persistent") != null && persistent == false)
            {
                fmlSerializationContext.registerExplicitDefault(entity, "persistent");
            }

            // loadProperty and loadIdProperty read ambientType to tell entity children from view
            // children. Those children must only be loaded while it is set, and it is cleared
            // afterwards. Variant cases inside the entity run within this window.
            ambientType = entity;
            loadTypeChildren(entity, element);
            ambientType = null;
        }

        return entity;
    }

    /**
     * Parses all child elements and adds them to the supplied owner
     * 
     * @param owner - owner of the child elements
     * @param element the XML element containing the children
     * 
     */
    protected void loadTypeChildren(StructuredType owner, Element element)
    {
        for (Element childElement : element.elements())
        {
            loadTypeChild(owner, childElement);
        }
    }

    /**
     * Parses a child element and adds them it to the owner
     * 
     * @param owner - owner of the child element
     * @param childElement - XML element containing the child
     * 
     */
    private void loadTypeChild(StructuredType owner, Element childElement)
    {
        String childName = childElement.getName();

        if (childName.equals("annotation")) //$NON-NLS-1$
        {
            processAnnotations(owner, childElement);

            return;
        }

        StructuredTypeChild result = null;

        if (childName.equals("id")) //$NON-NLS-1$
        {
            result = loadIdProperty(childElement);
            // id is allowed in persistent entities and in views; version only in persistent
            // entities. The error also keeps the child from being added.
            if (!owner.isPersistentEntity() && !owner.isView())
            {
                buildContext.error(getLocation(childElement),
                        "element \"{0}\" is not allowed in the non-persistent entity \"{1}\"", childName, //$NON-NLS-1$
                        owner.getName());
            }
        }
        else if (childName.equals("version")) //$NON-NLS-1$
        {
            result = loadVersionProperty(childElement);
            if (!owner.isPersistentEntity())
            {
                buildContext.error(getLocation(childElement),
                        "element \"{0}\" is not allowed in the non-persistent entity \"{1}\"", childName, //$NON-NLS-1$
                        owner.getName());
            }
        }
        else if (childName.equals("property")) //$NON-NLS-1$
        {
            result = loadProperty(childElement);
        }
        else if (childName.equals("constraint")) //$NON-NLS-1$
        {
            result = loadConstraint(childElement);
        }
        else if (childName.equals("variant")) //$NON-NLS-1$
        {
            result = loadVariant(childElement);
        }
        else if (childName.equals("inline")) //$NON-NLS-1$
        {
            result = loadInline(childElement);
        }
        else if (childName.equals("method"))
        {
            // This relies on newMethodPrototype, used by loadFunction for method elements, giving
            // a Method. A null result from a failed load passes the cast unchanged.
            result = (Method) loadFunction(childElement);
        }
        else if (childName.equals("filter")) //$NON-NLS-1$
        {
            result = loadFilter(childElement);
        }
        else if (childName.equals("source")) //$NON-NLS-1$
        {
            result = loadSource(childElement);
        }
        else
        {
            buildContext.error(getLocation(childElement), "element \"{0}\" not allowed here", childName); //$NON-NLS-1$
        }

        // The error reported for an unknown element keeps its null result from reaching addChild.
        // Any error already counted at this point also leaves the child out. An exception from
        // addChild becomes a build error rather than ending the load.
        if (buildContext.getCurrentErrorCount() == 0)
        {
            try
            {
                owner.addChild(result);
            }
            catch (Exception e)
            {
                // report a failure to add the child as a build error
                buildContext.error(e.getMessage());
            }
        }
    }

    /**
     * Parses and stores a Property definition
     * 
     * @param element
     *            - DOM for the property to be loaded.
     * @return The property definition or <code>null</code> in case of errors.
     */
    protected Property loadProperty(Element element)
    {
        buildContext.pushErrorCount();

        Property property = null;
        Location location = getLocation(element);
        String name = element.attributeValue("name"); //$NON-NLS-1$
        String typeExpr = element.attributeValue("type"); //$NON-NLS-1$
        String styleExpr = element.attributeValue("style"); //$NON-NLS-1$

        // removeElement is false because the child loop below ignores unknown children and
        // attaches expr and source children as Expression objects, so those elements must stay in
        // the DOM.
        String valueExpr = getDefinitionValue(location, element, "expr", false, false); //$NON-NLS-1$
        String sourceExpr = getDefinitionValue(location, element, "source", false, false); //$NON-NLS-1$

        // There are three kinds of property. Inside an entity without expr, it is a data property.
        // With expr, it is derived. Otherwise, as in a view, it is a source property. On the data
        // branch a source value is read but not passed on.
        if (this.ambientType.isEntity() && valueExpr == null)
        {
            if (typeExpr == null)
            {
                buildContext.error(location, "type attribute missing from data property (\"{0}\")", name); //$NON-NLS-1$
            }

            // data property

            String mappedByExpr = element.attributeValue("mappedBy"); //$NON-NLS-1$
            int length = Dom4jUtil.getIntegerAttribute(element, "length", 0, location, buildContext); //$NON-NLS-1$
            // parseBoolean(null) is false, so a property is optional unless required="true".
            // unique defaults to false, and length defaults to 0.
            boolean optional = !Boolean.parseBoolean(element.attributeValue("required")); //$NON-NLS-1$
            boolean unique = Boolean.parseBoolean(element.attributeValue("unique")); //$NON-NLS-1$

            String cardinalityString = element.attributeValue("cardinality"); //$NON-NLS-1$
            // A mappedBy property takes neither required nor cardinality. Giving either one, even
            // with a default value, is an error.
            if (mappedByExpr != null && (element.attributeValue("required") != null || cardinalityString != null)) //$NON-NLS-1$
            {
                buildContext.error(
                                   location,
                                   "the attributes 'cardinality' and 'required' must not be specified on mappedBy data property \"{0}\"", //$NON-NLS-1$
                                   name);
            }

            DataProperty.AssociationCardinality cardinality = null;
            if(cardinalityString != null)
                cardinality = getCardinality(location, cardinalityString);

            String defaultExpression = element.attributeValue("default"); //$NON-NLS-1$

            // The property is built only when this scope holds no errors, such as a missing type
            // or an unknown cardinality.
            if (buildContext.getCurrentErrorCount() == 0)
            {
                property = this.definitionFactory.newDataProperty(location, name, typeExpr, 
                        mappedByExpr, cardinality,
                        optional, true, unique, length, styleExpr, defaultExpression);

                if (fmlSerializationContext != null)
                {
                    // The three registrations below record that an attribute was written out even
                    // though it only repeats the default, for example required="false".
                    if (element.attributeValue("required") != null && optional)
                    {
                        fmlSerializationContext.registerExplicitDefault(property, "required");
                    }
                    if (element.attributeValue("unique") != null && unique == false)
                    {
                        fmlSerializationContext.registerExplicitDefault(property, "unique");
                    }
                    if (element.attributeValue("cardinality") != null && cardinalityString != null)
                    {
                        fmlSerializationContext.registerExplicitDefault(property, "cardinality");
                    }
                }
            }
        }
        else if (valueExpr != null)
        {
            // derived property

            if (sourceExpr != null)
            {
                buildContext.error(location,
                        "Value expression and source expression cannot be specified on the same property: \"{0}\".", name); //$NON-NLS-1$
            }
            if (element.attributeValue("length") != null) //$NON-NLS-1$
            {
                buildContext.error(location, "length attribute is not meaningful on derived property (\"{0}\")", name); //$NON-NLS-1$
            }
            if (element.attributeValue("required") != null) //$NON-NLS-1$
            {
                buildContext.error(location, "required attribute is not meaningful on derived property (\"{0}\")", name); //$NON-NLS-1$
            }
            if (element.attributeValue("unique") != null) //$NON-NLS-1$
            {
                buildContext.error(location, "unique attribute is not meaningful on derived property (\"{0}\")", name); //$NON-NLS-1$
            }
            if (element.attributeValue("cardinality") != null) //$NON-NLS-1$
            {
                buildContext
                        .error(location,
                               "cardinality attribute is not meaningful on derived property (\"{0}\")", name); //$NON-NLS-1$
            }
            if (element.attributeValue("mappedBy") != null) //$NON-NLS-1$
            {
                buildContext.error(location, "mappedBy attribute is not meaningful on derived property (\"{0}\")", //$NON-NLS-1$
                        name);
            }
            if (element.attributeValue("default") != null) //$NON-NLS-1$
            {
                buildContext.error(location, "default attribute is not meaningful on derived property (\"{0}\")", //$NON-NLS-1$
                        name);
            }

            if (buildContext.getCurrentErrorCount() == 0)
            {
                property = this.definitionFactory.newDerivedProperty(location, name, typeExpr, valueExpr, styleExpr);

                if (fmlSerializationContext != null && element.attributeValue("expr") != null)
                {
                    fmlSerializationContext.registerValueInAttribute(property, "expr");
                }
            }
        }
        else
        {
            // source property

            if (sourceExpr == null) //$NON-NLS-1$
            {
                buildContext.error(location, "source attribute missing from source property (\"{0}\")", name); //$NON-NLS-1$
            }

            // Built even when source is missing. The error above still makes popErrorCount return
            // null.
            property = this.definitionFactory.newSourceProperty(location, name, typeExpr, sourceExpr, styleExpr);
            if (fmlSerializationContext != null && element.attributeValue("source") != null)
            {
                fmlSerializationContext.registerValueInAttribute(property, "source");
            }
        }

        // now process children

        if (property != null)
        {
            for (Element childElement : element.elements())
            {
                String childName = childElement.getName();
                if (childName.equals("expr") || childName.equals("source")) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    // elementTextTrim reads the first child of this name. getDefinitionValue has
                    // already rejected more than one, so this is the text of childElement.
                    String expressionText = element.elementTextTrim(childName);
                    Expression expression = new Expression(getLocation(childElement), expressionText);
                    property.addChild(expression);
                }
                else if (childName.equals("style")) //$NON-NLS-1$
                {
                    Style anonymousStyle = loadStyle(childElement, false);
                    property.addChild(anonymousStyle);
                }
            }

            processAllAnnotations(property, element);
        }

        return buildContext.popErrorCount() == 0 ? property : null;
    }

    /**
     * Retrieves the AssociationCardinality value from a String.
     * 
     * @param location - location of entity being parsed
     * @param cardinalityString - cardinality string
     * 
     * @return cardinality
     */
    protected DataProperty.AssociationCardinality getCardinality(Location location, String cardinalityString)
    {
        try
        {
            // A value such as one-to-many is looked up as ONE_TO_MANY. An unknown name is reported
            // and gives null, and that error blocks the property.
            String s = cardinalityString.toUpperCase();
            s = s.replace('-', '_');
            return DataProperty.AssociationCardinality.valueOf(s);
        }
        catch (IllegalArgumentException e)
        {
            buildContext.error(location, "An invalid value for cardinality was encountered: \"{0}\"", cardinalityString); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Parses and stores a Constraint definition
     * 
     * @param element the XML element definiing the constraint
     * 
     * @return the constraint model entity
     */
    protected Constraint loadConstraint(Element element)
    {
        Location location = getLocation(element);
        String name = element.attributeValue("name"); //$NON-NLS-1$

        // The push comes just before getDefinitionValue, so only a missing or repeated expr
        // decides whether the constraint is built.
        buildContext.pushErrorCount();
        String valueExpression = getDefinitionValue(location, element, "expr", true, false); //$NON-NLS-1$
        String styleExpr = element.attributeValue("style"); //$NON-NLS-1$

        if (buildContext.popErrorCount() == 0)
        {
            Constraint constraint = this.definitionFactory.newConstraint(location, name, valueExpression, styleExpr);

            if (fmlSerializationContext != null && element.attributeValue("expr") != null)
            {
                fmlSerializationContext.registerValueInAttribute(constraint, "expr");
            }

            for (Element childElement : element.elements())
            {
                String childName = childElement.getName();
                if (childName.equals("expr"))
                {
                    String expressionText = element.elementTextTrim(childName);
                    Expression expression = new Expression(getLocation(childElement), expressionText);
                    constraint.addChild(expression);
                }

                else if (childName.equals("style")) //$NON-NLS-1$
                {
                    Style anonymousStyle = loadStyle(childElement, false);
                    constraint.addChild(anonymousStyle);
                }
            }

            processAllAnnotations(constraint, element);

            return constraint;
        }
        else
        {
            return null;
        }
    }

    /**
     * Parses and stores a Variant definition
     * 
     * @param element the XML element definiing the variant
     * 
     * @return the Variant model entity
     */
    protected Variant loadVariant(Element element)
    {
        Location location = getLocation(element);

        buildContext.pushErrorCount();
        // removeElement is true so the selector child leaves the DOM before variantChildElements
        // walks the children. Otherwise that walk would report it as not allowed inside variant.
        String selectorExpression = getDefinitionValue(location, element, "selector", true, true); //$NON-NLS-1$

        Variant variant = this.definitionFactory.newVariant(location, selectorExpression);

        if (fmlSerializationContext != null && element.attributeValue("selector") != null)
        {
            fmlSerializationContext.registerValueInAttribute(variant, "selector");
        }

        variantChildElements(variant, element);

        return buildContext.popErrorCount() == 0 ? variant : null;
    }

    /**
     * Parses and stores a child element definition
     * 
     * @param variant - variant to be populated
     * @param element - DOM containing the XML for the variant
     */
    protected void variantChildElements(Variant variant, Element element)
    {
        VariantCase varCase;

        for (Element child : element.elements())
        {
            if (child.getName().equals("case")) //$NON-NLS-1$
            {
                varCase = loadVariantCase(child);
                if (varCase != null)
                {
                    variant.addCase(varCase);
                }
            }
            else if (child.getName().equals("default")) //$NON-NLS-1$
            {
                varCase = loadVariantDefault(child);
                if (varCase != null)
                {
                    // loadVariantDefault returns a VariantDefault, so this cast always holds.
                    variant.setDefault((VariantDefault) varCase);
                }
            }
            else if (child.getName().equals("annotation")) //$NON-NLS-1$
            {
                processAnnotations(variant, child);
            }
            else
            {
                this.buildContext.error(getLocation(child), "element \"{0}\" not allowed inside variant", //$NON-NLS-1$
                        child.getName());
            }
        }
    }

    /**
     * Parses and creates a VariantCase definition
     * 
     * @param element - DOM containing the XML for the variant case
     * 
     * @return the variant case definition
     */
    protected VariantCase loadVariantCase(Element element)
    {
        Location location = getLocation(element);
        // removeElement is true so the value child is gone before loadTypeChildren runs. Otherwise
        // loadTypeChild would report it as not allowed here.
        String valueExpression = getDefinitionValue(location, element, "value", true, true); //$NON-NLS-1$

        buildContext.pushErrorCount();
        VariantCase variantCase = this.definitionFactory.newVariantCase(location, valueExpression);

        if (fmlSerializationContext != null && element.attributeValue("value") != null)
        {
            fmlSerializationContext.registerValueInAttribute(variantCase, "value");
        }

        loadTypeChildren(variantCase, element);

        return buildContext.popErrorCount() == 0 ? variantCase : null;
    }

    /**
     * Parses and creates a VariantDefault definition
     * 
     * @param element - DOM containing the XML for the variant default
     * 
     * @return the variant default definition
     */
    protected VariantDefault loadVariantDefault(Element element)
    {
        Location location = getLocation(element);

        buildContext.pushErrorCount();
        VariantDefault variantDefault = this.definitionFactory.newVariantDefault(location);

        loadTypeChildren(variantDefault, element);

        return buildContext.popErrorCount() == 0 ? variantDefault : null;
    }

    /**
     * Parses and stores an Inline definition
     * 
     * @param element the XML element definiing the inline
     * 
     * @return the Inline model entity
     */
    protected Inline loadInline(Element element)
    {
        Location location = getLocation(element);
        String refName = element.attributeValue("entity"); //$NON-NLS-1$

        Inline inline = this.definitionFactory.newInline(location, refName);

        processAllAnnotations(inline, element);

        return inline;
    }

    /**
     * Parses and stores a Filter definition
     * 
     * @param element the XML element defining the filter
     * 
     * @return the Filter model entity
     */
    protected Filter loadFilter(Element element)
    {
        buildContext.pushErrorCount();
        Filter filter = null;
        Location location = getLocation(element);
        String name = element.attributeValue("name"); //$NON-NLS-1$
        String criteria = element.attributeValue("criteria"); //$NON-NLS-1$
        String order = element.attributeValue("order"); //$NON-NLS-1$

        String arguments = element.attributeValue("arguments"); //$NON-NLS-1$
        String query = getDefinitionValue(location, element, "query", false, true); //$NON-NLS-1$

        boolean passthrough = false;

        // Either query or arguments alone makes a passthrough filter. For example, arguments
        // without a query still gives a passthrough filter with a null query. criteria and order
        // are then forbidden.
        if (query != null || arguments != null)
        {
            passthrough = true;
            if (criteria != null || order != null)
            {
                buildContext.error(location, "filter with query cannot specify criteria and order."); //$NON-NLS-1$
            }
        }

        if (buildContext.getCurrentErrorCount() == 0)
        {
            filter = passthrough ? this.definitionFactory.newPassthroughFilter(location, name, arguments, query)
                    : this.definitionFactory.newCriteriaFilter(location, name, criteria, order);

            if (fmlSerializationContext != null && element.attributeValue("query") != null)
            {
                fmlSerializationContext.registerValueInAttribute(filter, "query");
            }

            processAllAnnotations(filter, element);
        }

        return buildContext.popErrorCount() == 0 ? filter : null;
    }

    /**
     * Parses and stores an IdProperty
     * 
     * @param element - DOM element definiing the entity for the id property
     * 
     * @return the IdProperty
     */
    protected Property loadIdProperty(Element element)
    {
        Location location = getLocation(element);
        String name = element.attributeValue("name"); //$NON-NLS-1$

        String typeExpression = element.attributeValue("type"); //$NON-NLS-1$
        boolean numericType = TypeUtility.isTypeExpressionNumeric(typeExpression);

        String sourceExpression = getDefinitionValue(location, element, "source", false, false); //$NON-NLS-1$
        String styleExpression = element.attributeValue("style");

        Property property;
        // Outside an entity, as in a view, the id becomes a source id property, and length and
        // generated are not read.
        if (this.ambientType.isEntity())
        {
            int length = Dom4jUtil.getIntegerAttribute(element, "length", 0, location, buildContext); //$NON-NLS-1$
            // generated defaults to whether the type is numeric.
            boolean generated = Dom4jUtil.getBooleanAttribute(element, "generated", numericType); //$NON-NLS-1$

            property = this.definitionFactory.newIdProperty(location, name, typeExpression, generated, length);

            if (fmlSerializationContext != null && element.attributeValue("generated") != null)
            {
                // Registered when the written value repeats that default. Examples are a numeric
                // type with generated="true" or a non-numeric one with generated="false".
                if ((numericType && generated) || (numericType == false && generated == false))
                {
                    fmlSerializationContext.registerExplicitDefault(property, "generated");
                }
            }
        }
        else
        { // source property
            property = this.definitionFactory.newSourceIdProperty(location, name, typeExpression, sourceExpression,
                    styleExpression);

            if (fmlSerializationContext != null && element.attributeValue("source") != null)
            {
                fmlSerializationContext.registerValueInAttribute(property, "source");
            }
        }

        for (Iterator<Element> i = element.elements("annotation").iterator(); i.hasNext();) //$NON-NLS-1$
        {
            processAnnotations(property, i.next());
        }

        return property;
    }

    /**
     * Parses and stores a Version Property
     * 
     * @param element - DOM element defining the version property entity
     * 
     * @return the VersionProperty
     */
    protected VersionProperty loadVersionProperty(Element element)
    {
        Location location = getLocation(element);
        String name = element.attributeValue("name"); //$NON-NLS-1$

        VersionProperty property = this.definitionFactory.newVersionProperty(location, name);

        processAllAnnotations(property, element);

        return property;
    }

    /**
     * Parses and stores a View definition
     * 
     * @param element - DOM element defining the view entity
     * 
     * @return the View Property
     */
    protected View loadView(Element element)
    {
        String name = element.attributeValue("name"); //$NON-NLS-1$
        String orderList = element.attributeValue("order"); //$NON-NLS-1$

        View view = this.definitionFactory.newView(getLocation(element), name, orderList);
        // Inside a view, properties without expr become source properties and ids become source id
        // properties.
        this.ambientType = view;

        loadTypeChildren(view, element);

        this.ambientType = null;

        return view;
    }

    /**
     * Parses and stores a source entity
     * 
     * @param element - DOM element defining the view entity
     * 
     * @return the created source
     */
    protected Source loadSource(Element element)
    {
        Location location = getLocation(element);
        String name = element.attributeValue("name"); //$NON-NLS-1$
        String typeExpr = element.attributeValue("type"); //$NON-NLS-1$

        if (typeExpr == null) //$NON-NLS-1$
        {
            buildContext.error(location, "type attribute missing from source (\"{0}\")", name); //$NON-NLS-1$
        }

        String indexExpression = getDefinitionValue(location, element, "indexExpr", false, false); //$NON-NLS-1$
        String filterExpression = getDefinitionValue(location, element, "filterExpr", false, false); //$NON-NLS-1$

        Source source = this.definitionFactory.newSource(location, name, typeExpr, indexExpression, filterExpression);

        if (fmlSerializationContext != null && element.attributeValue("indexExpr") != null)
        {
            fmlSerializationContext.registerValueInAttribute(source, "indexExpr");
        }
        if (fmlSerializationContext != null && element.attributeValue("filterExpr") != null)
        {
            fmlSerializationContext.registerValueInAttribute(source, "filterExpr");
        }

        processAllAnnotations(source, element);

        return source;
    }

    /**
     * Processes every annotation child element of the given element.
     *
     * @param annotatedObj
     * @param element
     */
    private void processAllAnnotations(Annotations annotatedObj, Element element)
    {
        for (Iterator<Element> i = element.elements("annotation").iterator(); i.hasNext();) //$NON-NLS-1$
        {
            processAnnotations(annotatedObj, i.next());
        }
    }

    /**
     * Parses and stores a service definition
     * 
     * @param element the XML element defining the service definition
     * 
     * @return the Service definition
     */
    protected Service loadService(Element element)
    {
        Location location = getLocation(element);
        String name = element.attributeValue("name"); //$NON-NLS-1$

        Service service = this.definitionFactory.newService(location, name);

        serviceChildElements(service, element);

        return service;
    }

    /**
     * Parses and stores a service definition's child elements
     * 
     * @param service the XML element defining the service definition
     * @param element
     * 
     */
    protected void serviceChildElements(Service service, Element element)
    {
        for (Element child : element.elements())
        {
            String childName = child.getName();
            if (childName.equals("annotation")) //$NON-NLS-1$
            {
                processAnnotations(service, child);
            }
            else if (childName.equals("function")) //$NON-NLS-1$
            {
                Function function = loadFunction(child);

                if (function != null)
                {
                    service.addFunction(function);
                }
            }
            else
            {
                this.buildContext.error(getLocation(child), "element \"{0}\" not allowed here", childName); //$NON-NLS-1$
            }
        }
    }

    /**
     * Parses and stores a service definition's function
     * 
     * @param element the XML element defining the function definition
     * 
     * @return the Function definition
     */
    protected Function loadFunction(Element element)
    {
        Location location = getLocation(element);
        buildContext.pushErrorCount();

        boolean isMethod = "method".equals(element.getName());

        String name = element.attributeValue("name");
        String argsAttr = element.attributeValue("arguments");
        String paramsAttr = element.attributeValue("parameters");

        // arguments wins over parameters when both are given. That case is also reported as an
        // error below.
        String paramsOrArgs = (argsAttr != null) ? argsAttr : paramsAttr;
        String returnType = element.attributeValue("return-type");

        Function function = isMethod ? this.definitionFactory.newMethodPrototype(location, name, paramsOrArgs,
                returnType) : this.definitionFactory.newFunctionPrototype(location, name, paramsOrArgs, returnType);

        if (argsAttr != null && paramsAttr != null)
        {
            buildContext
                    .error(location,
                           "Function \"{0}\" must not specify both 'parameters' and 'arguments'. Either one is valid, but 'parameters' is recommended.",
                           name);
        }

        functionChildElements(function, element);

        // Checked after the children, because a return-type child sets the declaration.
        if (function.getReturnTypeDeclaration() == null && function.getReturnTypeExpression() == null)
        {
            buildContext.error(location,
                               "Function \"{0}\" must specify return type, with either attribute or child tag.", name);
        }

        // Records that the 'arguments' spelling was used rather than 'parameters'.
        if (fmlSerializationContext != null && argsAttr != null)
        {
            fmlSerializationContext.registerValueInAttribute(function, "arguments");
        }

        return buildContext.popErrorCount() == 0 ? function : null;
    }

    /**
     * Populates the function model definition
     * 
     * @param function
     *            function model to be populated
     * @param element
     *            XML element containing the function parameters and return types
     */
    protected void functionChildElements(Function function, Element element)
    {
        for (Element child : element.elements())
        {
            Location location = getLocation(child);
            String childName = child.getName();
            if (childName.equals("annotation")) //$NON-NLS-1$
            {
                processAnnotations(function, child);
            }
            else if (childName.equals("parameter"))
            {
                // A parameter given both as an attribute and as a child stops the loop. Later
                // children, annotations included, are not processed.
                if (!functionParameterElement(function, child, location))
                    break;
            }
            else if (childName.equals("return-type"))
            {
                if (!functionReturnTypeElement(function, child, location))
                    break;
            }
            else
            {
                buildContext.error(location, "element \"{0}\" not allowed here", childName); //$NON-NLS-1$
            }
        }
    }

    /**
     * Parses and stores the function parameter XML definition
     * 
     * @param function
     *            function model to be populated
     * @param child
     *            XML element containing the function parameter definitions
     * @param location
     *            Location in MDD source containing the child
     * @return whether the function parameter element was handled correctly
     */
    private boolean functionParameterElement(Function function, Element child, Location location)
    {

        // A parameters or arguments attribute makes this non-null, so any parameter child
        // conflicts with it.
        if (function.getParametersExpression() != null)
        {
            buildContext
                    .error(location,
                           "Function \"{0}\" must not specify parameters with attribute and child tags at the same time.",
                           function.getName());
            return false;
        }

        Parameter parameter = loadParameter(child);
        if (parameter != null)
        {
            function.addParameter(parameter);
        }
        return true;
    }

    /**
     * Parses and stores the function return types XML definition
     * 
     * @param function
     *            function model to be populated
     * @param child
     *            XML element containing the function return types definitions
     * @param location
     *            Location in MDD source containing the child
     * @return whether the function return types element was handled correctly
     */
    private boolean functionReturnTypeElement(Function function, Element child, Location location)
    {
        ReturnTypeDeclaration returnTypeDeclaration = loadReturnType(child);
        // The declaration is set before the conflict check. The function keeps it, so the
        // missing-return-type check in loadFunction adds no second error.
        function.setReturnTypeDeclaration(returnTypeDeclaration);

        if (function.getReturnTypeExpression() != null)
        {
            buildContext
                    .error(location,
                           "Function \"{0}\" must not specify return type with attribute and child tag at the same time.",
                           function.getName());
            return false;
        }
        return true;
    }

    /**
     * Parses and stores a parameter definition
     * 
     * @param element the XML element defining a single parameter
     * 
     * @return the Parameter definition
     */
    protected Parameter loadParameter(Element element)
    {
        Location location = getLocation(element);
        buildContext.pushErrorCount();

        String name = element.attributeValue("name"); //$NON-NLS-1$
        String typeExpr = element.attributeValue("type"); //$NON-NLS-1$
        if (typeExpr == null)
        {
            buildContext.error(location, "type attribute missing from parameter declaration (\"{0}\")", name);
        }

        String defaultExpr = element.attributeValue("default"); //$NON-NLS-1$

        if (buildContext.popErrorCount() == 0)
        {
            Parameter parameter = this.definitionFactory.newParameter(location, name, typeExpr, defaultExpr);

            processAllAnnotations(parameter, element); //$NON-NLS-1$

            return parameter;
        }
        else
        {
            return null;
        }
    }

    /**
     * Parses and stores a return type definition
     * 
     * @param element the XML element defining a return type
     * 
     * @return the Return type definition
     */
    protected ReturnTypeDeclaration loadReturnType(Element element)
    {
        Location location = getLocation(element);
        buildContext.pushErrorCount();

        String typeExpr = element.attributeValue("type"); //$NON-NLS-1$
        if (typeExpr == null)
        {
            buildContext.error(location, "type attribute missing from return type declaration");
        }

        if (buildContext.popErrorCount() == 0)
        {
            ReturnTypeDeclaration returnTypeDeclaration = this.definitionFactory.newReturnTypeDeclaration(location,
                    typeExpr);

            processAllAnnotations(returnTypeDeclaration, element); //$NON-NLS-1$

            return returnTypeDeclaration;
        }
        else
        {
            return null;
        }
    }

    /**
     * Process the include construct.
     * 
     * @param model
     *            - model the processed information to be merged into
     * @param include
     *            - DOM node for the include.
     */
    protected void processInclude(Model model, Element include)
    {
        // Only the main file's loader creates the list, and records its own location first, so
        // an include chain that leads back to the main file is skipped too.
        if (includeList == null)
        {
            includeList = new ArrayList<Location>();
            includeList.add(location);
        }

        String pathAttr = include.attributeValue("file"); //$NON-NLS-1$

        // Attempt to resolve this location from the include.

        Location resolvedLocation = includeHandler.resolveLocation(getLocation(include), pathAttr);

        if (resolvedLocation == null)
        {
            this.buildContext.error(getLocation(include), "File \"{0}\" not found", pathAttr); //$NON-NLS-1$
            return;
        }

        if (alreadyProcessed(resolvedLocation))
        {
            // A repeated include is reported as info, not as an error, and does not fail the
            // build.
            this.buildContext.info(getLocation(include), "Skipping already processed include file \"{0}\"", pathAttr); //$NON-NLS-1$
            // The main file's own include is still written back.
            if (fmlSerializationContext != null && includeList.indexOf(location) == 0)
            {
                fmlSerializationContext.getIncludes().add(pathAttr);
            }
            return;
        }

        // The location is recorded before its content is read. A file that includes itself,
        // directly or through a chain of includes, is then skipped by alreadyProcessed instead of
        // being loaded again.
        includeList.add(resolvedLocation);

        // Get content and process the document

        Reader includeReader = includeHandler.getContent(resolvedLocation, buildContext);

        // Returns without an error of its own. The location stays in includeList, so later
        // includes of the same file are skipped.
        if (includeReader == null)
        {
            return;
        }

        Model newModel;

        try
        {
            // The include gets its own loader because loadModel overwrites this.location. A fresh
            // instance keeps getLocation for the remaining siblings pointing at the including
            // file. The copy shares the include list, handler, validators and serialization
            // context with this loader, so nested includes see every file already taken.
            FmlModelLoader loader = new FmlModelLoader(this);

            // included models are loaded without resolving
            newModel = loader.loadModel(includeReader, resolvedLocation, buildContext, false);
        }
        finally
        {
            // The reader is closed even when loading throws. A failure to close is ignored.
            try
            {
                includeReader.close();
            }
            catch (IOException e)
            {
            }
        }

        // newModel is null when the include had errors. Its definitions are then not merged, and
        // its errors were already counted on the shared buildContext.
        if (newModel != null)
        {
            model.loadModelDefinitions(newModel, buildContext);

            // This loader reads an included file when its location follows the main file's in
            // includeList; the include it names is written back by that file, so only the path of
            // its definitions is kept.
            if (fmlSerializationContext != null && includeList.indexOf(location) > 0)
            {
                fmlSerializationContext.getIncludeLocationPaths().add(newModel.getLocation().getPath());
            }
            else if (fmlSerializationContext != null)
            {
                fmlSerializationContext.registerInclude(pathAttr, newModel.getLocation());
            }
        }
    }

    /**
     * Process the annotation definition.
     * 
     * @param obj
     *            - object to which the annotation is to be added
     * @param element
     *            - DOM element containing the annotation
     */

    protected void processAnnotations(Annotations obj, Element element)
    {
        String group = element.attributeValue("name"); //$NON-NLS-1$

        if (StringUtils.isBlank(group))
        {
            this.buildContext.error(getLocation(element),
                    "the \"{0}\" attribute is required on this element", "name"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        else
        if (obj.getAnnotationGroup(group) != null)
        {
            this.buildContext.error(getLocation(element),
                    "Annotation group \"{0}\" declared multiple times.  Duplicate annotation groups are not allowed.", group); //$NON-NLS-1$
            return;
        }

        // Insertion order is kept: attributes first, then item children, in document order.
        Map<String, String> groupMap = new LinkedHashMap<String, String>();

        for (Attribute attribute : element.attributes())
        {
            String name = attribute.getName();
            // The name attribute names the group and is not stored as an item.
            if ("name".equals(name)) //$NON-NLS-1$
            {
                continue;
            }
            String value = attribute.getStringValue();

            // Names and values are trimmed, so attribute " a " and an item named "a" collide. On a
            // duplicate the error is reported and the later value replaces the earlier one in the
            // map.
            if (groupMap.put(name.trim(), value.trim()) != null)
            {
                this.buildContext
                        .error(
                                getLocation(element),
                                "Annotation item \"{0}\" used multiple times in annotation group \"{1}\".  Duplicate annotation items not allowed.",
                                name, group);
            }

            if (fmlSerializationContext != null)
            {
                fmlSerializationContext.registerAnnotationItemInAttribute(obj, group, name);
            }
        }

        for (Element item : element.elements())
        {
            if (!item.getName().equals("item")) //$NON-NLS-1$
            {
                this.buildContext.error(getLocation(item), "element \"{0}\" not allowed here", item.getName()); //$NON-NLS-1$
                continue;
            }

            String itemName = item.attributeValue("name"); //$NON-NLS-1$

            // An item without a name is reported and left out of the group.
            if (itemName == null || itemName.length() == 0)
            {
                this.buildContext.error(getLocation(item),
                        "the \"{0}\" attribute is required on this element", "name"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else
            if (groupMap.put(itemName.trim(), item.getText().trim()) != null)
            {
                this.buildContext
                        .error(
                                getLocation(item),
                                "Annotation item \"{0}\" used multiple times in annotation group \"{1}\".  Duplicate annotation items not allowed.",
                                itemName, group);
            }
        }

        obj.setAnnotationGroup(group.trim(), groupMap);
    }

    /**
     * Returns the specified definition value
     * 
     * @param location
     *            location in source containing the definition
     * @param element
     *            XML element containing the definition
     * @param propertyName
     *            name of the definition
     * @param required
     *            flag indiciating if the definition if optional or not
     * @param removeElement
     *            if the element is to be removed from the document
     * @return the value of an attribute or child element with the specified name, with precedence given to the
     *         child element's text. Errors are generated if a value is required but not found, or if multiple values
     *         are found.
     */
    protected String getDefinitionValue(Location location, Element element, String propertyName,
            boolean required, boolean removeElement)
    {
        String result;
        String attributeValue = element.attributeValue(propertyName);
        // Child elements and a non-empty attribute are counted together. For example, expr="x"
        // plus one expr child gives 2, which is an error with a null result. An empty attribute is
        // not counted.
        int valuesProvided = element.elements(propertyName).size();

        if (attributeValue != null && attributeValue.equals("") == false)
        {
            valuesProvided += 1;
        }

        if (valuesProvided > 1)
        {
            buildContext.error(location, "too many values specified for \"{0}\"", propertyName); //$NON-NLS-1$
            return null;
        }
        else if (valuesProvided < 1 && required == true)
        {
            buildContext.error(location, "missing required attribute or child tag \"{0}\"", propertyName); //$NON-NLS-1$
            return null;
        }

        String elementText = element.elementTextTrim(propertyName);
        // Child text wins over the attribute. A blank child still counts above, but its text falls
        // back to the attribute. With nothing else given, an empty attribute is returned as ""
        // rather than null.
        if (elementText != null && elementText.equals("") == false)
        {
            if (removeElement)
            {
                // Removes only the first child of this name; more than one was already rejected.
                element.remove(element.element(propertyName));
            }

            result = elementText;
        }
        else
        {
            result = attributeValue;
        }
        return result;
    }

    /**
     * Returns the location of the specified element. This method is used to augment the the current location with the
     * line and column the element is located at.
     * 
     * @param element
     *            - element to get the location for
     * @return the location of the specified element
     */
    protected Location getLocation(Element element)
    {
        Location newLocation;
        // Elements must come from a reader that builds LocatedElement nodes. With assertions
        // disabled, a plain dom4j element fails at the cast instead.
        assert element instanceof LocatedElement;
        LocatedElement locatedElement = (LocatedElement)element;
        try
        {
            // Cloning keeps everything else the current location carries. If cloning is refused,
            // only the path survives. Either way, line and column are then replaced by the
            // element's own position.
            newLocation = location.clone();
        }
        catch (CloneNotSupportedException e)
        {
            newLocation = new LocationImpl(location.getPath());
        }

        newLocation.setLine(locatedElement.getLine());
        newLocation.setColumn(locatedElement.getColumn());

        return newLocation;
    }

    /**
     * Checks if the specified location was already processed as an include.
     * 
     * @param location
     *            - file to test for already being processed
     * @return <code>true</code> - if the file was already processed (as either the main file or an include) in the
     *         current build.
     */
    private boolean alreadyProcessed(Location location)
    {
        String thisPath = location.getPath();
        // A null path never counts as processed. Paths are compared as exact strings, so two
        // spellings of one file count as different files.
        if (thisPath == null)
        {
            return false;
        }
        // includeList is non-null here because processInclude creates it before calling this
        // method.
        for (Location loc : this.includeList)
        {
            if (thisPath.equals(loc.getPath()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an annotation validator used to validate loaded model instances
     *
     * @param validator
     *            annotation validator to be added to the loader
     */
    public void registerAnnotationValidator(Class<? extends AnnotationValidator> validator)
    {
        this.annotationValidators.add(validator);
    }

    /**
     * Gets a collection of validator(s) used to validate model instances loaded with this model.
     *
     * @return a collection of validator(s) used to validate model instances loaded with this model.
     */
    public Collection<Class<? extends AnnotationValidator>> getAnnotationValidators()
    {
        // This is the live set, also used by include loaders, so changes affect every later load.
        return this.annotationValidators;
    }

    /**
     * Removes an annotation validator that validate model instances
     *
     * @param validatorClass
     *            annotation validator which is to be removed
     * @return <code>true</code> if this set contained the specified element
     */
    public boolean removeAnnotationValidator(Class<? extends AnnotationValidator> validatorClass)
    {
        return this.annotationValidators.remove(validatorClass);
    }
}
