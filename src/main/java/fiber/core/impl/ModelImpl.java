/*
 * Keeps a model's named definitions (entities, styles, views, structured types, services) in one
 * name-keyed map and drives their staged resolution. Adding or removing a definition resets the
 * build state and clears the cached query results, so every later query and resolve sees the
 * change. resolve runs consistency checking, then structure building, term parsing, term typing
 * and guard checking over the predefined services and then the definitions, and finally runs the
 * registered annotation validators. The integer buildState records how far that sequence got, and
 * the cachedCollections map memoises filtered views and entity relationships until the next reset.
 */
package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Definition;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.SerializationContext;
import fiber.core.api.entity.Entity;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.term.TermFactory;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.api.view.View;
import fiber.core.impl.scope.ResolverImpl;
import fiber.core.util.IterableUtil;
import fiber.core.util.NameUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

public class ModelImpl implements Model {
    protected Location location;
    protected SerializationContext serializationContext;
    protected String name;
    /**
     * Model-level annotations; changes to them may lower buildState through annotationsChanged so
     * validators run again.
     */
    protected final Annotations annotations = new AnnotationsImpl();
    protected final DefinitionFactory definitionFactory;
    protected final TermFactory termFactory;
    protected final BaseTypes baseTypes;
    /**
     * Services every model gets, keyed by service name. They are kept apart from definitionMap, so
     * getDefinitions never returns them, but each resolution phase visits them before the user
     * definitions.
     */
    protected final Map<String, Service> predefinedServices;
    /**
     * Keyed by the definition's name at the moment it was added. Insertion order is kept, and it
     * fixes the order in which every resolution phase visits definitions. checkConsistency detects
     * entries whose definition was renamed afterwards.
     */
    protected final Map<String, Definition> definitionMap;
    /**
     * Keyed by validator id; registering a second validator with the same id replaces the first.
     */
    protected final Map<String, AnnotationValidator> annotationValidators;
    // 0 = unresolved, 2 = structure built, 6 = core resolution complete, 7 = fully resolved
    protected int buildState;

    /**
     * Mixes two kinds of key: the static Predicate instances used by internalGetDefinitions, and
     * the string literals used by the associating and aggregating lookups. Values are either
     * filtered collections or per-entity result maps. unresolve clears it.
     */
    protected Map cachedCollections;
    private static final String UNCHECKED = "unchecked";

    /**
     * The factory supplies the term factory, the base types and the two predefined services. Both
     * services are registered under their own names here, so later service additions are checked
     * against them.
     */
    public ModelImpl(DefinitionFactory definitionFactory) {
        this.definitionFactory = definitionFactory;
        termFactory = definitionFactory.newTermFactory();
        baseTypes = definitionFactory.getBaseTypes();
        predefinedServices = new LinkedHashMap<String, Service>();
        Service standardFunctions = definitionFactory.newStandardFunctionsService();
        predefinedServices.put(standardFunctions.getName(), standardFunctions);
        Service filterFunctions = definitionFactory.newFilterFunctionsService();
        predefinedServices.put(filterFunctions.getName(), filterFunctions);
        definitionMap = new LinkedHashMap<String, Definition>();
        annotationValidators = new LinkedHashMap<String, AnnotationValidator>();
        // An identity map works because every key is a single shared object: the predicates are
        // static finals, and the string keys are compile-time literals, which Java interns.
        cachedCollections = new IdentityHashMap();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public SerializationContext getSerializationContext() {
        return serializationContext;
    }

    @Override
    public void setSerializationContext(SerializationContext serializationContext) {
        this.serializationContext = serializationContext;
    }

    /*
     * Model Methods
     */

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // Rejects a name that fails the GENERAL name rule before any state changes, so a failed
        // call leaves the previous name in place.
        if (! NameUtil.isValidName(name, NameUtil.NameType.GENERAL)) {
            throw new IllegalArgumentException("invalid model name: '" + name + "'.  Names must contain only letters, numbers or underscores");
        }
        this.name = name;
    }

    @Override
    public BaseTypes getBaseTypes() {
        return baseTypes;
    }

    @Override
    public Type getType(String name) {
        // Base types are looked up first, so a base type wins over a definition of the same name.
        // This can only happen through addModelDefinitions, because the other add paths reject
        // such collisions.
        Type type = baseTypes.getType(name);
        if (type == null) {
            type = getStructuredType(name);
        }
        return type;
    }

    @Override
    public StructuredType getStructuredType(String name) {
        // Returns null both when the name is unknown and when the name belongs to a definition of
        // another kind, such as an entity.
        Definition def = definitionMap.get(name);
        if (def != null && def.isStructuredType()) {
            return (StructuredType)def;
        }
        return null;
    }

    @Override
    public Definition getDefinition(String name) {
        return definitionMap.get(name);
    }

    @Override
    public Definition removeDefinition(String name) {
        // Goes through the shared removal helper so the build state and caches are reset only when
        // something was actually removed.
        return removeAndUnresolveIfNotNull(getDefinition(name));
    }

    @Override
    public Collection<Definition> getDefinitions() {
        // LinkedHashMap.values() is a live view, so callers see later additions and removals in
        // insertion order.
        return definitionMap.values();
    }

    @Override
    public void addEntity(Entity entity) {
        internalAddDefinition(entity);
    }

    @Override
    public void addStyle(Style style) {
        internalAddDefinition(style);
    }

    @Override
    public void addView(View view) {
        internalAddDefinition(view);
    }

    @Override
    public void addStructuredType(StructuredType type) {
        internalAddDefinition(type);
    }

    @Override
    public void addService(Service service) {
        internalAddDefinition(service);
    }

    /**
     * A null definition is silently ignored. Every check runs before any state changes, so a
     * collision exception leaves both the map and the build state untouched.
     */
    private void internalAddDefinition(Definition definition) {
        if (definition != null) {
            // Services are checked only against predefined service names and structured types only
            // against base type names. Every kind is then checked against existing definitions.
            if (definition.isService()) {
                checkPredefinedServiceCollision(definition);
            } else if (definition.isStructuredType()) {
                checkBaseTypeCollision(definition);
            }
            checkTopLevelCollision(definition);
            // Resets the build state and drops cached filtered collections, which would otherwise
            // miss the new definition.
            unresolve();
            definitionMap.put(definition.getName(), definition);
        }
    }

    private void checkBaseTypeCollision(Definition definition) {
        if (baseTypes.getType(definition.getName()) != null) {
            throw new IllegalArgumentException(NameUtil.getDefinitionNameForError(definition) + " name '" + definition.getName() + "' collides with base type name");
        }
    }

    private void checkPredefinedServiceCollision(Definition definition) {
        if (predefinedServices.get(definition.getName()) != null) {
            throw new IllegalArgumentException("service name '" + definition.getName() + "' collides with a predefined service name");
        }
    }

    private void checkTopLevelCollision(Definition toAdd) {
        // Definition names share one namespace across all kinds, so for example a view and an
        // entity may not both be called Order.
        if (definitionMap.containsKey(toAdd.getName())) {
            // the name is already used somewhere:
            String existingDefinitionType = NameUtil.getDefinitionNameForError(definitionMap.get(toAdd.getName()));
            String newDefinitionType = NameUtil.getDefinitionNameForError(toAdd);
            throw new IllegalArgumentException(newDefinitionType + " name '" + toAdd.getName() + "' collides with " + existingDefinitionType + " of the same name");
        }
    }

    @Override
    public Entity removeEntity(String name) {
        return removeAndUnresolveIfNotNull(getEntity(name));
    }

    @Override
    public View removeView(String name) {
        return removeAndUnresolveIfNotNull(getView(name));
    }

    @Override
    public StructuredType removeStructuredType(String name) {
        return removeAndUnresolveIfNotNull(getStructuredType(name));
    }

    @Override
    public Style removeStyle(String name) {
        return removeAndUnresolveIfNotNull(getStyle(name));
    }

    @Override
    public Service removeService(String name) {
        return removeAndUnresolveIfNotNull(getService(name));
    }

    /**
     * Removes by the definition's current name. A null argument, meaning the typed lookup found
     * nothing of that kind, changes nothing and returns null.
     */
    private <D extends Definition> D removeAndUnresolveIfNotNull(D definition) {
        if (definition != null) {
            definitionMap.remove(definition.getName());
            unresolve();
        }
        return definition;
    }

    @Override
    public View getView(String name) {
        Definition definition = getDefinition(name);
        return definition != null && definition.isView() ? (View)definition : null;
    }

    @Override
    public Collection<View> getViews() {
        return internalGetDefinitions(isView);
    }

    protected <T extends Definition> Collection<T> internalGetDefinitions(Predicate<Definition> predicate) {
        // The predicate object itself is the cache key. The first call for a predicate filters
        // getDefinitions and stores the result, and later calls return that stored collection
        // until unresolve clears the cache.
        Collection<T> filtered = (Collection<T>) cachedCollections.get(predicate);
        if (filtered == null) {
            filtered = IterableUtil.filterCollection(getDefinitions(), predicate);
            cachedCollections.put(predicate, filtered);
        }
        return filtered;
    }

    @Override
    public Collection<StructuredType> getStructuredTypes() {
        return internalGetDefinitions(isStructuredType);
    }

    @Override
    public Entity getEntity(String name) {
        Definition definition = getDefinition(name);
        return definition != null && definition.isEntity() ? (Entity)definition : null;
    }

    @Override
    public Style getStyle(String name) {
        Definition definition = getDefinition(name);
        return definition != null && definition.isStyle() ? (Style)definition : null;
    }

    /**
     * Each predicate must stay a single static instance, because internalGetDefinitions caches by
     * identity; a fresh instance per call would never hit the cache.
     */
    private static final Predicate<Definition> isEntity = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return definition.isEntity();
        }
    };

    private static final Predicate<Definition> isStyle = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return definition.isStyle();
        }
    };

    private static final Predicate<Definition> isView = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return definition.isView();
        }
    };

    private static final Predicate<Definition> isNonStyle = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return ! definition.isStyle();
        }
    };

    private static final Predicate<Definition> isStructuredType = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return definition.isStructuredType();
        }
    };

    @Override
    public Collection<Entity> getEntities() {
        return internalGetDefinitions(isEntity);
    }

    @Override
    public Collection<Style> getStyles() {
        return internalGetDefinitions(isStyle);
    }

    @Override
    public Collection<Definition> getNonStyleDefinitions() {
        return internalGetDefinitions(isNonStyle);
    }

    /**
     * The isEntity test comes first so the cast to Entity only happens for entities.
     */
    private static final Predicate<Definition> isPersistentEntity = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return definition.isEntity() && ((Entity)definition).isPersistentEntity();
        }
    };

    @Override
    public Collection<Entity> getPersistentEntities() {
        return internalGetDefinitions(isPersistentEntity);
    }

    private static final Predicate<Definition> isNonPersistentEntity = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return definition.isEntity() && ((Entity)definition).isNonPersistentEntity();
        }
    };

    @Override
    public Collection<Entity> getNonPersistentEntities() {
        return internalGetDefinitions(isNonPersistentEntity);
    }

    @Override
    public Set<Entity> getAssociatingEntities(Entity entity, boolean transitive, boolean traverseAggregations) {
        // The results come from entity relationships, which are only reliable after full
        // resolution, and the cache is only cleared on unresolve.
        if (! isResolved()) {
            throw new IllegalStateException("not resolved");
        }

        String keyTransitiveTraverse = "associatingEntities(true, true)";
        String keyTransitiveNoTraverse = "associatingEntities(true, false)";
        String keyNoTransitiveTraverse = "associatingEntities(false, true)";
        String keyNoTransitiveNoTraverse = "associatingEntities(false, false)";
        // Picks one of four fixed literal keys from the two flags; for example transitive=true and
        // traverseAggregations=false selects "associatingEntities(true, false)". Each flag
        // combination therefore keeps its own per-entity result map.
        String key =
            transitive
            ? traverseAggregations ? keyTransitiveTraverse : keyTransitiveNoTraverse
            : traverseAggregations ? keyNoTransitiveTraverse : keyNoTransitiveNoTraverse;

        // The per-flag map is created lazily on first use and stored in cachedCollections, so it
        // disappears together with the other caches.
        Map<Entity, Set<Entity>> associatingEntityMap = (Map<Entity, Set<Entity>>) cachedCollections.get(key);
        if (associatingEntityMap == null) {
            associatingEntityMap = new HashMap<Entity, Set<Entity>>();
            cachedCollections.put(key, associatingEntityMap);
        }

        // The result for each target entity is computed once per resolution and then reused.
        Set<Entity> associatingEntities = associatingEntityMap.get(entity);
        if (associatingEntities == null) {
            associatingEntities = associatingEntities(entity, transitive, traverseAggregations);
            associatingEntityMap.put(entity, associatingEntities);
        }

        return associatingEntities;
    }

    /**
     * Scans every entity and keeps those whose associated entities, computed with the same two
     * flags, contain the target. The cost is linear in the number of entities, which is why the
     * public method caches it. LinkedHashSet keeps the entities in definition order.
     */
    public Set<Entity> associatingEntities(Entity targetEntity, boolean transitive, boolean traverseAggregations) {
        Set<Entity> associatingEntities = new LinkedHashSet<Entity>();
        for (Entity entity : getEntities()) {
            if(entity.getAssociatedEntities(transitive, traverseAggregations).contains(targetEntity)) {
                associatingEntities.add(entity);
            }
        }
        return associatingEntities;
    }

    @Override
    public Set<Entity> getAggregatingEntities(Entity entity, boolean closure) {
        if (! isResolved()) {
            throw new IllegalStateException("not resolved");
        }

        // Two fixed literal keys, one per closure value, follow the same identity-keyed caching
        // scheme as getAssociatingEntities.
        String keyClosure = "aggregatingEntities(true)";
        String keyNoClosure = "aggregatingEntities(false)";
        String key = closure ? keyClosure : keyNoClosure;

        Map<Entity, Set<Entity>> aggregatingEntityMap = (Map<Entity, Set<Entity>>) cachedCollections.get(key);
        if (aggregatingEntityMap == null) {
            aggregatingEntityMap = new HashMap<Entity, Set<Entity>>();
            cachedCollections.put(key, aggregatingEntityMap);
        }

        Set<Entity> aggregatingEntities = aggregatingEntityMap.get(entity);
        if (aggregatingEntities == null) {
            aggregatingEntities = aggregatingEntities(entity, closure);
            aggregatingEntityMap.put(entity, aggregatingEntities);
        }
        return aggregatingEntities;
    }

    /**
     * Same scan pattern as associatingEntities, using each entity's aggregated entities for the
     * given closure flag.
     */
    protected Set<Entity> aggregatingEntities(Entity targetEntity, boolean closure) {
        Set<Entity> aggregatingEntities = new LinkedHashSet<Entity>();
        for (Entity entity : getEntities()) {
            if(entity.getAggregatedEntities(closure).contains(targetEntity)) {
                aggregatingEntities.add(entity);
            }
        }
        return aggregatingEntities;
    }

    @Override
    public Service getService(String name) {
        Definition definition = getDefinition(name);
        return definition != null && definition.isService() ? (Service)definition : null;
    }

    private static final Predicate<Definition> isService = new Predicate<Definition>() {
        @Override
        public boolean evaluate(Definition definition) {
            return definition.isService();
        }
    };

    @Override
    public Collection<Service> getServices() {
        return internalGetDefinitions(isService);
    }

    /**
     * Services come from the constructor only; they are never part of definitionMap or
     * getServices.
     */
    @Override
    public Collection<Service> getPredefinedServices() {
        return predefinedServices.values();
    }

    @Override
    public Service getPredefinedService(String name) {
        return predefinedServices.get(name);
    }

    @Override
    public void addModelDefinitions(Model model) {
        // Later definitions overwrite earlier ones with the same name, and no collision with base
        // types or predefined services is checked.
        unresolve();
        // no name collision checking, or other definition error checking
        for (Definition definition : model.getDefinitions()) {
            definitionMap.put(definition.getName(), definition);
        }
    }

    @Override
    public boolean loadModelDefinitions(Model model, BuildContext buildContext) {
        unresolve();
        // The push and pop pair counts only the errors reported inside this method, so errors
        // already in the build context do not make it fail.
        buildContext.pushErrorCount();
        for (Definition definition : model.getDefinitions()) {
            Definition existingDefinition = getDefinition(definition.getName());
            // On a duplicate name the existing definition is kept, and the duplicate is reported
            // and skipped rather than thrown.
            if (existingDefinition == null) {
                definitionMap.put(definition.getName(), definition);
            } else {
                buildContext.error(definition.getLocation(), "definition \"{0}\" already declared at location [{1}]",
                        definition.getName(), existingDefinition.getLocation());
            }
        }
        return buildContext.popErrorCount() == 0;
    }

    @Override
    public boolean resolve(BuildContext buildContext, boolean forceCoreResolution) {
        // A fresh resolver is built for each call and shared by every phase and validator in that
        // call.
        Resolver resolver = new ResolverImpl(this);

        // Core resolution is skipped when it is already complete and not forced. This lets a call
        // with false rerun only the validators after registerAnnotationValidator or an annotation
        // change has lowered the state to guarded.
        if (forceCoreResolution || !coreResolutionComplete()) {
            // Resets the state and the caches first, so a failure in any phase leaves the model
            // unresolved instead of at a stale higher state.
            unresolve();
            if (checkConsistency(buildContext)) {
                // The phases are chained with short-circuit &&, so a failing phase stops all later
                // phases. Inside each phase &= is used, so every definition is still visited and
                // all of its errors are reported.
                boolean coreResolved = buildStructure(resolver, buildContext) &&
                                       parseTerms(resolver, buildContext) &&
                                       typeTerms(resolver, buildContext) &&
                                       checkGuards(resolver, buildContext);
                if (coreResolved) {
                    // set this to avoid needless re-resolution
                    buildState = AbstractDeclaration.BUILD_STATE_GUARDED;
                }
            }
        }
        // Also true when core resolution was skipped because it had already completed earlier.
        if (coreResolutionComplete()) {
            boolean success = true;
            // Every validator runs even after an earlier one fails, so all validation errors are
            // reported in one pass.
            for (AnnotationValidator validator : getAnnotationValidators()) {
                validator.setResolver(resolver);
                validator.setBuildContext(buildContext);
                // don't short-circuit
                success &= acceptAnnotationValidator(validator);
            }
            // This overrides the state each acceptAnnotationValidator call set for its own
            // validator, so one failed validator keeps the model below resolved.
            buildState = success ? AbstractDeclaration.BUILD_STATE_RESOLVED : AbstractDeclaration.BUILD_STATE_GUARDED;
        }
        return isResolved();
    }

    @Override
    public boolean resolve(BuildContext buildContext) {
        // The single-argument form always forces full core resolution.
        return resolve(buildContext, true);
    }

    @Override
    public boolean buildStructure(BuildContext buildContext) {
        Resolver resolver = new ResolverImpl(this);
        // On failure buildState is not changed. On success it is set to structured even if it was
        // previously higher, so isResolved becomes false.
        boolean result = buildStructure(resolver, buildContext);
        if (result) {
            buildState = AbstractDeclaration.BUILD_STATE_STRUCTURED;
        }
        return result;
    }

    protected boolean checkConsistency(BuildContext buildContext) {
        buildContext.pushErrorCount();
        // Catches definitions renamed after they were added. For example, an entity added as Order
        // and later renamed Purchase is still keyed Order, so this reports an error and core
        // resolution does not start.
        for (Map.Entry<String, Definition> entry : definitionMap.entrySet()) {
            if (! entry.getKey().equals(entry.getValue().getName())) {
                buildContext.error(entry.getValue().getLocation(),
                                   "consistency error: entity \"{0}\" has been renamed \"{1}\"",
                                   entry.getKey(), entry.getValue().getName());
            }
        }
        return buildContext.popErrorCount() == 0;
    }

    protected boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        boolean success = true;
        // Predefined services are processed before user definitions in this phase and the three
        // that follow.
        for (Service service : getPredefinedServices()) {
            success &= service.buildStructure(resolver, buildContext);
        }
        for (Definition definition : getDefinitions()) {
            success &= definition.buildStructure(resolver, buildContext);
        }
        return success;
    }

    protected boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        boolean success = true;
        for (Service service : getPredefinedServices()) {
            success &= service.parseTerms(resolver, buildContext);
        }
        for (Definition definition : getDefinitions()) {
            success &= definition.parseTerms(resolver, buildContext);
        }
        return success;
    }

    protected boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        boolean success = true;
        for (Service service : getPredefinedServices()) {
            success &= service.typeTerms(resolver, buildContext);
        }
        for (Definition definition : getDefinitions()) {
            success &= definition.typeTerms(resolver, buildContext);
        }
        return success;
    }

    protected boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        boolean success = true;
        for (Service service : getPredefinedServices()) {
            success &= service.checkGuards(resolver, buildContext);
        }
        for (Definition definition : getDefinitions()) {
            success &= definition.checkGuards(resolver, buildContext);
        }
        return success;
    }

    protected boolean acceptAnnotationValidator(AnnotationValidator validator) {
        assert coreResolutionComplete();
        // Order is preProcess, the model itself, each definition in map order, then postProcess.
        // All four steps run even if an earlier one fails.
        boolean success = validator.preProcess();
        success &= validator.visitModel(this);
        for (Definition definition : getDefinitions()) {
            success &= definition.acceptAnnotationValidator(validator);
        }
        success &= validator.postProcess();

        // Setting guarded on failure keeps coreResolutionComplete true, so the assertion still
        // holds for the next validator in the resolve loop.
        buildState = success ? AbstractDeclaration.BUILD_STATE_RESOLVED : AbstractDeclaration.BUILD_STATE_GUARDED;

        return success;
    }

    @Override
    public boolean unresolve() {
        // Returns whether the model was fully resolved before this reset. Callers can use it to
        // tell whether anything was invalidated.
        boolean prior = isResolved();
        buildState = AbstractDeclaration.BUILD_STATE_UNRESOLVED;
        cachedCollections.clear();
        return prior;
    }

    @Override
    public boolean coreResolutionComplete() {
        // These checks rely on the state constants increasing in build order, so a fully resolved
        // model also counts as guarded and structured.
        return buildState >= AbstractDeclaration.BUILD_STATE_GUARDED;
    }

    @Override
    public boolean isResolved() {
        return buildState >= AbstractDeclaration.BUILD_STATE_RESOLVED;
    }

    @Override
    public boolean isStructureBuilt() {
        return buildState >= AbstractDeclaration.BUILD_STATE_STRUCTURED;
    }

    @Override
    public DefinitionFactory getDefinitionFactory() {
        return definitionFactory;
    }

    @Override
    public TermFactory getTermFactory() {
        return termFactory;
    }

    @Override
    public void registerAnnotationValidator(AnnotationValidator validator) {
        // An already-resolved model drops to guarded here; an unresolved model is left unchanged.
        annotationValidators.put(validator.getId(), validator);
        if (coreResolutionComplete()) {
            // a new validator has been registered, the model must be re-resolved (validators will be re-run), but we don't want to reparse everything
            buildState = AbstractDeclaration.BUILD_STATE_GUARDED;
        }
    }

    @Override
    public AnnotationValidator getAnnotationValidator(String id) {
        return annotationValidators.get(id);
    }

    @Override
    public Collection<AnnotationValidator> getAnnotationValidators() {
        return annotationValidators.values();
    }

    @Override
    public AnnotationValidator removeAnnotationValidator(String id) {
        return annotationValidators.remove(id);
    }

    @Override
    public void setAnnotationItem(String group, String name, String value) {
        annotations.setAnnotationItem(group, name, value);
        // Setting a value always triggers the check, while the remove methods trigger it only when
        // something was actually removed.
        annotationsChanged();
    }

    @Override
    public String getAnnotationItem(String group, String name) {
        return annotations.getAnnotationItem(group, name);
    }

    @Override
    public String removeAnnotationItem(String group, String name) {
        String removed = annotations.removeAnnotationItem(group, name);
        if (removed != null) {
            annotationsChanged();
        }
        return removed;
    }

    @Override
    public Map<String, String> getAnnotationGroup(String group) {
        return annotations.getAnnotationGroup(group);
    }

    @Override
    public void setAnnotationGroup(String group, Map<String, String> map) {
        annotations.setAnnotationGroup(group, map);
        annotationsChanged();
    }

    @Override
    public Map<String, String> removeAnnotationGroup(String group) {
        Map<String, String> removed = annotations.removeAnnotationGroup(group);
        if (removed != null) {
            annotationsChanged();
        }
        return removed;
    }

    @Override
    public Map<String, Map<String, String>> getAnnotationGroups() {
        return annotations.getAnnotationGroups();
    }

    @Override
    public Set<String> getAnnotationGroupNames() {
        return annotations.getAnnotationGroupNames();
    }

    protected void annotationsChanged() {
        // Drops only a fully resolved model back to guarded, and only when the annotations ask for
        // annotation resolution. The next resolve with forceCoreResolution false then reruns only
        // the validators.
        if (annotations.requiresAnnotationResolution() && isResolved()) {
            buildState = AbstractDeclaration.BUILD_STATE_GUARDED;
        }
    }

    @Override
    public boolean requiresAnnotationResolution() {
        return annotations.requiresAnnotationResolution();
    }

    @Override
    public void setRequiresAnnotationResolution(boolean req) {
        annotations.setRequiresAnnotationResolution(req);
    }

}
