/*
 * Holds a named service made of an ordered list of functions and drives those functions through a
 * four-phase build: buildStructure, parseTerms, typeTerms, then checkGuards. The assertions at the
 * start of the later phases require this order. Each phase wraps its work in a push/pop of the
 * build context's error count and advances buildState only when that popped count is zero. Changes
 * to the name or the function list call unresolve() so the service has to be built again. Two
 * equality checks are offered: one that compares resolution state and one that ignores it.
 */
package fiber.core.impl.service;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.type.StructuredType;
import fiber.core.impl.AbstractDefinition;
import fiber.core.util.NameUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceImpl extends AbstractDefinition implements Service {

    public static final String AdobePatentID_B1086 = "AdobePatentID=\"B1086\"";

    protected String name;

    protected final List<Function> functionList;

    protected boolean implicit = false;

    protected StructuredType correspondingStructuredType = null;

    public ServiceImpl(Location location, String name) {
        super(location);
        this.name = name;
        functionList = new LinkedList<Function>();
    }

    /**
     * Functions are added in the iteration order of the map's values, so the service's function
     * order depends on the kind of map passed in.
     */
    protected ServiceImpl(Location location, String name, Map<String,Function> functionMap) {
        super(location);
        this.name = name;
        functionList = new LinkedList<Function>();
        for (Function functionToAdd : functionMap.values()) {
            functionList.add(functionToAdd);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        unresolve();
        this.name = name;
    }

    @Override
    public boolean isService() {
        return true;
    }

    public void addFunction(Function function) {
        unresolve();
        functionList.add(function);
    }

    /**
     * Removes only the first function whose name matches, and calls unresolve() only when
     * something was actually removed.
     */
    public Function removeFunction(String name) {
        Function function = getFunction(name);
        if (function != null) {
            functionList.remove(function);
            unresolve();
        }
        return function;
    }

    /**
     * Does a linear scan and returns the first function with that name. A null name returns null
     * without scanning.
     */
    public Function getFunction(String name) {
        if (name == null) {
            return null;
        }

        for (Function function : functionList) {
            if (name.equals(function.getName())) {
                return function;
            }
        }

        return null;
    }

    /**
     * Returns the backing list itself rather than a copy.
     */
    public Collection<Function> getFunctions() {
        return functionList;
    }

    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        unresolve();
        
        buildContext.pushErrorCount();
        
        // The service's own name is checked before its functions are built, so its errors are
        // counted in the same push/pop window.
        validateLocalDefinition(buildContext);

        for (Function function : getFunctions()) {
            function.buildStructure(resolver, buildContext);
        }
        
        if (buildContext.popErrorCount() == 0) {
            // structure built
            buildState= BUILD_STATE_STRUCTURED;
        }

        // The result comes from the state check, not from the error count directly.
        return structureBuilt();
    }

    protected void validateLocalDefinition(BuildContext buildContext) {
        if (!NameUtil.isValidName(getName(), NameUtil.NameType.SERVICE)) {
            buildContext.error(location, 
                    "\"{0}\" is not a valid service name, it must begin with a capital letter and contain only letters, numbers or underscores", 
                    getName());
        }
    }

    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        assert structureBuilt();

        buildContext.pushErrorCount();
        
        for (Function function : getFunctions()) {
            function.parseTerms(resolver, buildContext);
        }
        
        // Duplicates are checked after every function has parsed its terms, and any error they
        // raise still counts against this phase.
        checkForDuplicateFunctionNames(buildContext);
        
        if (buildContext.popErrorCount() == 0) {
            // terms parsed
            buildState= BUILD_STATE_PARSED;
        }

        return termsParsed();
    }
    
    /**
     * The first function with a given name is kept, and each later one is reported at its own
     * location with the location of the first. For example, with functions [f, g, f] a single
     * error is reported at the second f and points back to the first.
     */
    protected void checkForDuplicateFunctionNames(BuildContext buildContext) {
        Map<String, Function> functionMap = new LinkedHashMap<String, Function>();
        for (Function functionToCheck : functionList) {
            Function existingFunction = functionMap.get(functionToCheck.getName());
            if (existingFunction != null) {
                buildContext.error(functionToCheck.getLocation(), 
                    "function \"{0}\" already defined at {1}", 
                    existingFunction.getName(), existingFunction.getLocation());
            } else {
                functionMap.put(functionToCheck.getName(), functionToCheck);
            }
        }
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        assert termsParsed();

        buildContext.pushErrorCount();
        
        for (Function function : getFunctions()) {
            function.typeTerms(resolver, buildContext);
        }
        
        if (buildContext.popErrorCount() == 0) {
            // terms typed
            buildState = BUILD_STATE_TYPED;
        }

        return termsTyped();
    }

    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        assert termsTyped();

        buildContext.pushErrorCount();
        
        for (Function function : getFunctions()) {
            function.checkGuards(resolver, buildContext);
        }
        
        if (buildContext.popErrorCount() == 0) {
            // Core resolution is completed only when the guard checks of all functions added no
            // errors. The return value then reflects whatever state that leaves.
            completeCoreResolution(resolver);
        }

        return guardsChecked();
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        boolean success = validator.visitService(this);
        for (Function function : getFunctions()) {
            // The non-short-circuit & makes sure every function is visited by the validator even
            // after an earlier one has failed.
            success = success & function.acceptAnnotationValidator(validator);
        }
        return success;
    }

    @Override
    public void unresolve() {
        super.unresolve();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        return equalsHelper((ServiceImpl) object, true);
    }

    public boolean unresolvedEquals(Declaration declaration) {
        if (this == declaration) return true;
        if (declaration == null || getClass() != declaration.getClass()) return false;

        return equalsHelper((ServiceImpl) declaration, false);
    }

    /**
     * When includeResolution is true, the function lists must match element by element in order
     * and the build states must be equal. When it is false, only the count and a by-name match
     * using unresolvedEquals are needed, so [a, b] and [b, a] are unresolved-equal but not equal.
     */
    protected boolean equalsHelper(ServiceImpl serviceImpl, boolean includeResolution) {
        if (name != null ? !name.equals(serviceImpl.name) : serviceImpl.name != null) return false;

        if (includeResolution) {
            if (!functionList.equals(serviceImpl.functionList)) return false;
            
            if (buildState != serviceImpl.buildState) return false;
        } else {
            if (functionList.size() != serviceImpl.functionList.size()) return false;
            
            for (Function thisFunction : functionList) {
                Function otherFunction = serviceImpl.getFunction(thisFunction.getName());
                if (otherFunction == null) return false;
                if (!thisFunction.unresolvedEquals(otherFunction)) return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses only the name, which fits with both equality checks because each of them
        // requires equal names.
        return name != null ? name.hashCode() : 0;
    }

    public boolean isImplicit() {
        return implicit;
    }

    public void setImplicit(boolean implicit) {
        this.implicit = implicit;
    }

    public StructuredType getCorrespondingStructuredType() {
        return correspondingStructuredType;
    }

    public void setCorrespondingStructuredType(StructuredType correspondingType) {
        this.correspondingStructuredType = correspondingType;
    }

    /**
     * Returns the corresponding type only when it reports itself as an entity, and null otherwise.
     */
    @Deprecated
    public Entity getCorrespondingEntity() {
        return (correspondingStructuredType != null && 
                correspondingStructuredType.isEntity()) 
                ? (Entity)correspondingStructuredType : null;
    }
}
