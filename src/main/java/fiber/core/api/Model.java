/*
 * Declares the model container. It holds named definitions of entities, views, structured types,
 * styles and services, each kind with its own add, get and remove methods, along with predefined
 * services and registered annotation validators. Resolution runs through buildStructure, resolve
 * and unresolve. isStructureBuilt, coreResolutionComplete and isResolved report how far resolution
 * has got. Definitions from another model come in through addModelDefinitions, or through
 * loadModelDefinitions, which also takes a build context and returns success.
 */
package fiber.core.api;

import fiber.core.api.entity.Entity;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.api.view.View;

import java.util.Collection;
import java.util.Set;

public interface Model extends Annotations {

    @Override
    public Location getLocation();

    @Override
    public void setLocation(Location location);

    public SerializationContext getSerializationContext();

    public void setSerializationContext(SerializationContext serializationContext);

    public String getName();

    public void setName(String name);

    public BaseTypes getBaseTypes();

    public Type getType(String name);

    public StructuredType getStructuredType(String name);

    public Definition getDefinition(String name);

    /**
     * Removes a definition by name and returns it. The kind-specific remove methods below do the
     * same for a single kind of definition.
     */
    public Definition removeDefinition(String name);

    public Collection<Definition> getDefinitions();

    public Collection<Definition> getNonStyleDefinitions();

    public void addEntity(Entity entity);

    public void addView(View view);

    public void addStructuredType(StructuredType structuredType);

    public void addStyle(Style style);

    public void addService(Service service);

    public Entity removeEntity(String name);

    public View removeView(String name);

    public StructuredType removeStructuredType(String name);

    public Style removeStyle(String name);

    public Service removeService(String name);

    public Entity getEntity(String name);

    public View getView(String name);

    public Collection<View> getViews();

    public Collection<StructuredType> getStructuredTypes();

    public Style getStyle(String name);

    public Collection<Style> getStyles();

    public Collection<Entity> getEntities();

    public Collection<Entity> getPersistentEntities();

    public Collection<Entity> getNonPersistentEntities();

    /**
     * The transitive flag chooses whether indirect associations count as well as direct ones.
     * traverseAggregations chooses whether aggregation links are followed too.
     */
    public Set<Entity> getAssociatingEntities(Entity entity, boolean transitive, boolean traverseAggregations);

    public Set<Entity> getAggregatingEntities(Entity entity, boolean transitive);

    public Service getService(String name);

    public Collection<Service> getServices();

    public Service getPredefinedService(String name);

    public Collection<Service> getPredefinedServices();

    public void addModelDefinitions(Model source);

    public boolean loadModelDefinitions(Model source, BuildContext buildContext);

    public boolean resolve(BuildContext buildContext);

    /**
     * Lets the caller choose whether a failed resolution throws, as well as returning false.
     */
    public boolean resolve(BuildContext buildContext, boolean throwException);

    public boolean buildStructure(BuildContext buildContext);

    public boolean unresolve();

    public boolean coreResolutionComplete();

    public boolean isResolved();

    public boolean isStructureBuilt();

    public DefinitionFactory getDefinitionFactory();

    public TermFactory getTermFactory();

    /**
     * Validators are registered as instances, and are then found or removed by a String name.
     */
    public void registerAnnotationValidator(AnnotationValidator annotationValidator);

    public AnnotationValidator getAnnotationValidator(String name);

    public Collection<AnnotationValidator> getAnnotationValidators();

    public AnnotationValidator removeAnnotationValidator(String name);

    public static final String AdobePatentID_B932 = "AdobePatentID=\"B932\"";

    /**
     * Name constant for the standard functions service, the kind of service
     * DefinitionFactory.newStandardFunctionsService builds.
     */
    public static final String STANDARD_FUNCTIONS_SERVICE = "Builtin";
}
