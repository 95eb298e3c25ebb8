/*
 * Models a function or method prototype: a name, parameters and a return type, held either as raw
 * expression strings or as Parameter and ReturnTypeDeclaration objects, and turned into a
 * FunctionType by a staged build. The build runs buildStructure, parseTerms, typeTerms,
 * checkGuards and then acceptAnnotationValidator, and each step forwards to the parameters and the
 * return declaration with the same Resolver and BuildContext. The first three steps advance
 * buildState only when the error count they pushed pops back as zero. Any edit to the prototype
 * calls unresolve, which drops the computed type and any expression-derived children so that the
 * next pass rebuilds them.
 */
package fiber.core.impl.service;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Parameter;
import fiber.core.api.service.ReturnTypeDeclaration;
import fiber.core.api.term.Term;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.impl.AbstractDeclaration;
import fiber.core.impl.type.FunctionTypeImpl;
import fiber.core.impl.type.MethodTypeImpl;
import fiber.core.util.NameUtil;
import fiber.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.ListUtils;

public class FunctionImpl extends AbstractDeclaration implements Function {
    public static final String AdobePatentID_B1086 = "AdobePatentID=\"B1086\"";

    /**
     * Name as given at construction; it is checked against function naming rules only during
     * buildStructure.
     */
    protected final String name;
    /**
     * When non-null, parseTerms builds the parameters by parsing this string, and the mutators
     * that edit the parameter list throw instead.
     */
    protected final String parametersExpression;
    /**
     * When non-null, the return declaration is rebuilt from this string on every parseTerms, and
     * setReturnTypeDeclaration throws.
     */
    protected final String returnTypeExpression;

    /**
     * Starts empty, or holds the caller's list itself from the list constructor, so later edits
     * through addParameter change that same list; when parametersExpression is set it is cleared
     * and refilled on each resolve cycle.
     */
    protected List<Parameter> parameters = new ArrayList<Parameter>();
    protected ReturnTypeDeclaration returnTypeDeclaration;

    /**
     * Built in parseTerms or in the literal constructor and set to null by unresolve; getType only
     * hands it out once terms are typed.
     */
    protected FunctionType type;

    // Constructor for prototypes
    protected FunctionImpl(Location location, String name, String parametersExpression, String bodyExpression, String returnTypeExpression) {
        super(location);
        this.name = name;
        this.parametersExpression = parametersExpression;
        this.returnTypeExpression = returnTypeExpression;

        // Bodies are rejected outright, so every instance stays a prototype; the factory methods
        // always pass null here.
        if (bodyExpression != null) {
            throw new UnsupportedOperationException("function bodies not yet supported");
        }

    }

    // Constructor for prototypes with a parameter list
    protected FunctionImpl(Location location, String name, List<Parameter> parameterList, String bodyExpression, String returnTypeExpression) {
        super(location);
        this.name = name;
        this.parametersExpression = null;
        // A null list keeps the initial empty ArrayList, so parameters is non-null afterwards.
        if (parameterList != null) {
            this.parameters = parameterList;
        }
        this.returnTypeExpression = returnTypeExpression;

        if (bodyExpression != null) {
            throw new UnsupportedOperationException("function bodies not yet supported");
        }

    }

    // Constructor for inline literals
    protected FunctionImpl(Location location, String name, List<String> argumentNames, List<Type> argumentTypes,
            Type returnType) {
        // Delegates with a null defaults list, meaning no parameter has a default value.
        this (location, name, argumentNames, argumentTypes, null, returnType);
    }

    // Constructor for inline literals
    protected FunctionImpl(Location location, String name, List<String> argumentNames, List<Type> argumentTypes,
            List<Term> paramDefaults, Type returnType) {
        super(location);
        this.name = name;
        this.parametersExpression = null;
        this.returnTypeExpression = null;
        // The type is built straight from resolved Types, so this instance skips parsing:
        // parameters stays empty and returnTypeDeclaration stays null.
        this.type = new FunctionTypeImpl(argumentNames, argumentTypes, paramDefaults, returnType);
        buildState = BUILD_STATE_RESOLVED;
    }

    /**
     * Expression-based prototype: parameters and return type stay as strings until parseTerms
     * resolves them.
     */
    public static FunctionImpl newPrototype(Location location, String name, String argumentList,
            String returnTypeExpression) {
        return new FunctionImpl(location, name, argumentList, null, returnTypeExpression);
    }

    public static FunctionImpl newPrototype(Location location, String name, List<Parameter> parameterList,
            String returnTypeExpression) {
        return new FunctionImpl(location, name, parameterList, null, returnTypeExpression);
    }

    public static FunctionImpl newPrototype(Location location, String name, String[] argumentNames,
            Type[] argumentTypes, Type returnType) {
        return newPrototype(location, name, argumentNames, argumentTypes, null, returnType);
    }

    /**
     * Both name and type arrays are required, since Arrays.asList throws on a null array; a null
     * argDefaults gives a null defaults list. The lists are fixed-size views backed by the arrays.
     */
    public static FunctionImpl newPrototype(Location location, String name, String[] argumentNames,
            Type[] argumentTypes, Term[] argDefaults, Type returnType) {
        List<String> names = Arrays.asList(argumentNames);
        List<Type> types = Arrays.asList(argumentTypes);
        List<Term> defaults = argDefaults == null ? null : Arrays.asList(argDefaults);
        return new FunctionImpl(location, name, names, types, defaults, returnType);
    }

    // Methods

    public String getName() {
        return name;
    }

    @Deprecated
    public String getArgumentListExpression() {
        // Prefers the stored expression, else one rebuilt from the parameter list, and never
        // returns null: with no expression and no parameters it yields an empty string.
        String parametersExpression = getParametersExpression();
        if (parametersExpression == null) {
            parametersExpression = getParametersExpressionFromParameterList();
        }
        return (parametersExpression != null) ? parametersExpression : "";
    }

    public String getParametersExpression() {
        return parametersExpression;
    }

    /**
     * Rebuilds a "name:type=default" list joined by ", "; for x of type int with default 0 and y
     * of type string with no default it gives "x:int=0, y:string". A null or empty default is left
     * out, and an empty list yields null rather than "".
     */
    public String getParametersExpressionFromParameterList() {
        if (parameters == null) return null;

        StringBuilder paramStr = null;
        for (Parameter paramToWrite : parameters) {
            // The builder is created on the first parameter, so separators go only between entries
            // and a list with no parameters leaves the result null.
            if (paramStr == null) {
                paramStr = new StringBuilder();
            } else {
                paramStr.append(", ");
            }

            paramStr.append(paramToWrite.getName())
                    .append(':')
                    .append(paramToWrite.getTypeExpression());
            if (paramToWrite.getDefaultValueExpression() != null && !"".equals(paramToWrite.getDefaultValueExpression())) {
                paramStr.append('=')
                        .append(paramToWrite.getDefaultValueExpression());
            }

        }

        return (paramStr == null) ? null : paramStr.toString();
    }

    public String getReturnTypeExpression() {
        return returnTypeExpression;
    }

    public String getBodyExpression() {
        return null;
    }

    /**
     * True when either form of return type is present; prototypes without one fail
     * validateLocalDefinition. Inline literals hold neither form, so they report false.
     */
    public boolean isExplicitlyTyped() {
        return returnTypeExpression != null || returnTypeDeclaration != null;
    }

    /**
     * Same as getType, so it also throws before terms are typed.
     */
    public FunctionType getSignature() {
        return getType();
    }

    public FunctionType getType() {
        if (!termsTyped()) throw new IllegalStateException("terms not yet typed");
        return type;
    }

    public boolean isPrototype() {
        return true;
    }

    public Term getBody() {
        // Even after core resolution the body is always null, since bodies are rejected at
        // construction.
        if (!coreResolutionComplete()) throw new IllegalStateException("not resolved");
        return null;
    }

    public List<Parameter> getParameters() {
        // Read-only view over the live list, so later additions and removals show through it.
        return ListUtils.unmodifiableList(parameters);
    }

    // could be faster using a HashMap, but we should be dealing with small argument counts anyway ...

    public Parameter getParameter(String name) {
        // Linear scan returning the first match or null; with duplicate names the earliest
        // declared parameter wins.
        Parameter result = null;
        for (Parameter parameter : parameters) {
            if (parameter.getName().equals(name)) {
                result = parameter;
                break;
            }
        }
        return result;
    }

    public Parameter getParameterByPosition(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to size minus one.
        return parameters.get(position);
    }

    public void addParameter(Parameter parameter) {
        addParameterAtPosition(parameter, parameters.size());
    }

    public void addParameterAtPosition(Parameter parameter, int position) {
        // Editing is allowed only for list-based functions; when an expression exists the list is
        // derived from it and would be replaced on the next resolve.
        if (parametersExpression != null) throw new UnsupportedOperationException("parameters expression already specified");
        // A position equal to the size appends, a smaller one overwrites the parameter there, and
        // a larger or negative one makes List.set throw before unresolve runs; with three
        // parameters, position 3 appends and position 1 replaces the second.
        if (position == parameters.size()) {
            // add new parameter
            parameters.add(parameter);
        } else {
            // replace existing parameter
            parameters.set(position, parameter);
        }
        // prototype changed
        unresolve();
    }

    public Parameter removeParameter(String name) {
        if (parametersExpression != null) throw new UnsupportedOperationException("removeParameter with parameter list expression already specified");
        // The lookup is by name, so with duplicate names only the first is removed; an unknown
        // name returns null and leaves the build state alone.
        Parameter result = getParameter(name);
        if (result != null) {
            parameters.remove(result);
            // prototype changed
            unresolve();
        }
        return result;
    }

    public Parameter removeParameterAtPosition(int position) {
        if (parametersExpression != null) throw new UnsupportedOperationException("removeParameter with parameter list expression already specified");
        // An out-of-range position throws before unresolve, so a failed removal leaves the
        // resolution state unchanged.
        Parameter result = parameters.remove(position);
        // prototype changed
        unresolve();
        return result;
    }

    public ReturnTypeDeclaration getReturnTypeDeclaration() {
        return returnTypeDeclaration;
    }

    public void setReturnTypeDeclaration(ReturnTypeDeclaration returnTypeDeclaration) {
        // A declaration object and a return expression are exclusive; the expression form owns the
        // declaration slot and rebuilds it in parseTerms.
        if (returnTypeExpression != null) throw new UnsupportedOperationException("return type expression already specified");
        this.returnTypeDeclaration = returnTypeDeclaration;
        // prototype changed
        unresolve();
    }

    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        // Build current state is undefined, so unresolve
        unresolve();

        // Children are built only when the function's own name and return-type checks pass, and
        // every child is visited even after one reports errors, so all problems surface in one
        // pass.
        if (validateLocalDefinition(buildContext)) {
            buildContext.pushErrorCount();

            for (Parameter param : parameters) {
                param.buildStructure(resolver, buildContext);
            }
            if (returnTypeDeclaration != null) {
                returnTypeDeclaration.buildStructure(resolver, buildContext);
            }

            // This counter covers only the children; the local checks used their own counter
            // inside validateLocalDefinition.
            if (buildContext.popErrorCount() == 0) {
                buildState = BUILD_STATE_STRUCTURED;
            }
        }
        return structureBuilt();
    }

    protected boolean validateLocalDefinition(BuildContext buildContext) {
        buildContext.pushErrorCount();
        validateName(buildContext);
        // These asserts run only with assertions enabled and check that an expression never
        // coexists with an explicit parameter list or return declaration.
        assert parametersExpression == null || parameters.size() <= 0 : "internal error: both parameter declarations and parametersExpression";
        assert returnTypeExpression == null || returnTypeDeclaration == null : "internal error: both return type declaration and returnTypeExpression";
        // isPrototype is always true here, so a function with neither a return expression nor a
        // return declaration always gets this error; isMethod picks the word "method" or
        // "function" for the message.
        if (isPrototype() && !isExplicitlyTyped()) {
            buildContext.error(location,
                    "{0} prototype \"{1}\" must specify a return type",
                    isMethod() ? "method" : "function", getName());
        }
        // Succeeds only if neither the name check nor the return-type check reported an error.
        return buildContext.popErrorCount() == 0;
    }

    protected void validateName(BuildContext buildContext) {
        // check name
        if (!NameUtil.isValidName(getName(), NameUtil.NameType.FUNCTION)) {
            buildContext.error(location, "\"{0}\" is not a valid {1} name. It must contain only letters, numbers or underscores and must not start with a number",
                    getName(), isMethod() ? "method" : "function");
        }
    }

    /*
     * 2. Parse terms
     * 2.1 if there is a parameter list expression, resolve it into a list of parameters;
     *     otherwise parse the terms of each declared parameter
     * 2.2 resolve the return type and build the function type
     */
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        buildContext.pushErrorCount();

        Map<String, Pair<Type,Term>> paramBindings;
        if (parametersExpression != null) {
            // A null result adds no parameters; the type below is then built only if the error
            // count still pops back as zero.
            paramBindings = resolver.parseParameterDeclarations(parametersExpression, location, buildContext);
            if (paramBindings != null) {
                for (String name : paramBindings.keySet()) {
                    Pair<Type,Term> binding = paramBindings.get(name);
                    // unresolve at the start of buildStructure cleared the list, so these
                    // expression-derived parameters are added fresh each cycle, and this
                    // constructor starts them already parsed.
                    parameters.add(new ParameterImpl(location, name, binding.left, binding.right));
                }
            }
        } else {
            paramBindings = new LinkedHashMap<String, Pair<Type,Term>>();
            for (Parameter param : parameters) {
                // For parameters a, b, a the third reports an error pointing at the first a's
                // location; if it parses, its binding replaces the first a's in the map while
                // keeping the first a's position.
                if (paramBindings.containsKey(param.getName())) {
                    Parameter existingParam = getParameter(param.getName());
                    buildContext.error(param.getLocation(), "parameter \"{0}\" already defined at {1}", param.getName(), existingParam.getLocation());
                }
                // A parameter that fails to parse is left out of the bindings, and its error still
                // blocks the type below.
                if (param.parseTerms(resolver, buildContext)) {
                    paramBindings.put(param.getName(), new Pair<Type, Term>(param.getType(), param.getDefaultValueTerm()));
                }
            }
        }

        // build return type declaration, if necessary
        if (returnTypeExpression != null) {
            // Rebuilt from the expression each time because unresolve drops the expression-derived
            // declaration.
            returnTypeDeclaration = new ReturnTypeDeclarationImpl(location, returnTypeExpression);
        }
        returnTypeDeclaration.parseTerms(resolver, buildContext);

        // The counter spans parameter and return-type parsing, so any error there leaves type null
        // and the state unparsed.
        if (buildContext.popErrorCount() == 0) {
            StructuredType ambientType = resolver.getAmbientType();
            // An ambient structured type from the resolver makes this a method type bound to that
            // type; otherwise a plain function type is built from the same bindings.
            boolean isMethod = ambientType != null;
            type = isMethod ?
                    new MethodTypeImpl(ambientType, paramBindings, returnTypeDeclaration.getType()) :
                    new FunctionTypeImpl(paramBindings, returnTypeDeclaration.getType());
            buildState = BUILD_STATE_PARSED;
        }
        return termsParsed();
    }

    /*
     * 3. Type terms
     * 3.1 calculate the types of the default parameter values
     * 3.2 type each parameter and the return type declaration
     */
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        // if we are currently typing terms, that's an error (circular type reference)
        if (buildState == 4) {
            // Reaching this while typing is already under way means the type depends on itself;
            // the error is reported and the in-progress state is kept.
            buildContext.error(location, "{0} \"{1}\" has ambiguous implicit type (self-dependent)",
                    isMethod() ? "method" : "function",
                    getName());
        } else if (!termsTyped()){
            // assert that we've already parsed the terms
            assert termsParsed();

            // instrument
            buildContext.pushErrorCount();

            // mark that we've started typing terms
            buildState = 4;

            // type terms
            fixType(resolver, buildContext);

            // check for errors
            if (buildContext.popErrorCount() == 0) {
                // success, update state
                buildState = BUILD_STATE_TYPED;
            } else {
                // OK, restore our previous state
                buildState = BUILD_STATE_PARSED;
            }
        }
        // Already-typed functions skip the work and only report the current state, so repeated
        // calls do nothing new.
        return termsTyped();
    }

    /**
     * Needs the type from a successful parseTerms; default-value types on the function type are
     * computed before each parameter types its own default term.
     */
    protected void fixType(Resolver resolver, BuildContext buildContext) {
        // calculate types of default param values
        type.calculateDefaultValueTypes(resolver, buildContext);

        // fix type of each param's default value expression
        for (Parameter param : parameters) {
            // Return values are ignored; failures show up only through the error count that
            // typeTerms pushed.
            param.typeTerms(resolver, buildContext);
        }

        // fix type of return type expression
        if (returnTypeDeclaration != null) {
            returnTypeDeclaration.typeTerms(resolver, buildContext);
        }
    }

    /*
     * 4. Complete core resolution
     * All functions:
     * 4.1 Check type and default expressions against guards
     */
    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        // Child results are ignored and completeCoreResolution runs regardless of them.
        assert termsTyped();

        // check parameters
        for (Parameter param : parameters) {
            param.checkGuards(resolver, buildContext);
        }

        // check return type
        if (returnTypeDeclaration != null) {
            returnTypeDeclaration.checkGuards(resolver, buildContext);
        }

        // mark core resolution complete
        completeCoreResolution(resolver);

        return guardsChecked();
    }

    public boolean acceptAnnotationValidator(AnnotationValidator validator) {
        assert !requiresCoreResolution() || coreResolutionComplete();
        // Starting at true means a null validator changes nothing except the state update below.
        boolean success = true;
        if (validator != null) {
            success = concreteAcceptAnnotationValidator(validator);
            for (Parameter param : getParameters()) {
                // The non-short-circuit &= visits every parameter and the return declaration even
                // after an earlier failure.
                success &= param.acceptAnnotationValidator(validator);
            }
            if (returnTypeDeclaration != null) {
                success &= returnTypeDeclaration.acceptAnnotationValidator(validator);
            }
        }
        // Once false, annotationsValid stays false through later calls here until unresolve().
        // buildState is then 6 instead of 7.
        annotationsValid &= success;
        buildState = annotationsValid ? BUILD_STATE_RESOLVED : BUILD_STATE_GUARDED;
        // Returns only this call's result, while annotationsValid keeps the combined outcome of
        // earlier calls.
        return success;
    }

    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        // The validator sees this object through its function visit; subclasses can override this
        // to present a different kind.
        return validator.visitFunction(this);
    }

    public void unresolve() {
        // If we have an expression, clear the parameter list. Otherwise
        // unresolve each parameter individually
        if (parametersExpression != null) {
            // Expression-derived parameters are discarded because parseTerms recreates them;
            // explicit ones are kept and only reset.
            parameters.clear();
        } else {
            for (Parameter parameter : parameters) {
                parameter.unresolve();
            }
        }

        // If we have an expression, clear the return type declaration.
        // Otherwise, unresolve it.
        if (returnTypeExpression != null) {
            // The same split holds for the return type: an expression-derived declaration is
            // dropped and rebuilt by parseTerms, an explicit one is kept and reset.
            returnTypeDeclaration = null;
        } else if (returnTypeDeclaration != null) {
            returnTypeDeclaration.unresolve();
        }

        // Erase the function type, invalidating the signature
        type = null;

        // We are now unresolved
        super.unresolve();
    }

    // Peculiarities
    protected boolean isMethod() {
        // are we a function, or a method called as a function?
        return false;
    }

    //Object overrides
    @Override
    public boolean equals(Object object) {
        boolean result = true;
        if (this == object) {
            result = true;
        } else if (object == null || getClass() != object.getClass()) {
            result = false;
        } else {
            FunctionImpl functionImpl = (FunctionImpl) object;
            // Full equality also needs the same build state and an equal computed type, so the
            // same prototype compares unequal to a copy at a different build stage.
            result = equalsHelper(functionImpl, true);
        }
        return result;
    }

    public boolean unresolvedEquals(Declaration declaration) {
        boolean result = true;
        if (this == declaration) {
            result = true;
        } else if (declaration == null || getClass() != declaration.getClass()) {
            result = false;
        } else {
            FunctionImpl functionImpl = (FunctionImpl) declaration;
            // Compares only the name and the two expression strings; parameter objects and the
            // return declaration are not compared.
            result = equalsHelper(functionImpl, false);
        }
        return result;
    }

    protected boolean equalsHelper(FunctionImpl functionImpl, boolean includeResolution) {
        boolean result = true;
        if (includeResolution) {
            if (buildState != functionImpl.buildState) {
                result = false;
            } else if ((type != null) ? !type.equals(functionImpl.type) : functionImpl.type != null) {
                result = false;
            }
        }
        if (result) {
            if ((name != null) ? !name.equals(functionImpl.name) : functionImpl.name != null) {
                result = false;
            } else if ((parametersExpression != null) ? !parametersExpression.equals(functionImpl.parametersExpression) : functionImpl.parametersExpression != null) {
                result = false;
            } else if ((returnTypeExpression != null) ? !returnTypeExpression.equals(functionImpl.returnTypeExpression) : functionImpl.returnTypeExpression != null) {
                result = false;
            }
        }
        return result;
    }

    public int hashCode() {
        int result;
        // Uses only the three strings that both equality forms compare, so objects equal by either
        // test hash alike.
        result = (name != null) ? name.hashCode() : 0;
        result = 31 * result + ((parametersExpression != null) ? parametersExpression.hashCode() : 0);
        result = 31 * result + ((returnTypeExpression != null) ? returnTypeExpression.hashCode() : 0);
        return result;
    }

}
