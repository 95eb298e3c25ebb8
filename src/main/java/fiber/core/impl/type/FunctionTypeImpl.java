/*
 * Function signature stored as three parallel lists, where the name, type and default of parameter
 * i sit at index i in each, plus a return type. Parameters come either through addParameter, until
 * finish is called, or through the list and map constructors, which fill the lists and mark the
 * signature finished at once. Name lookups go through getParameterIndex. subst rebuilds the
 * signature through copy when any type changes.
 */
package fiber.core.impl.type;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.impl.term.TermDumper;
import fiber.core.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A function signature. Built empty, parameters are added until finish(); built from lists or a
 * map, it is complete at once. The return type may be set at any time.
 */
public class FunctionTypeImpl extends AbstractType implements FunctionType {

    /**
     * The three lists only grow together, in add, so they always have the same size. A missing
     * default is stored as null.
     */
    protected final List<String> parameterNames = new ArrayList<String>();
    protected final List<Type> parameterTypes = new ArrayList<Type>();
    protected final List<Term> parameterDefaults = new ArrayList<Term>();
    protected Type returnType;
    /**
     * Checked only by addParameter; setReturnType and the private add ignore it.
     */
    protected boolean finished;

    public FunctionTypeImpl() {
        super(null);
    }

    /**
     * @param defaults the default values by position, or null if there are none
     */
    public FunctionTypeImpl(List<String> names, List<Type> types, List<Term> defaults, Type returnType) {
        super(null);
        // The names list drives the loop, so types, and defaults when not null, need at least as
        // many entries as names.
        for (int i = 0; i < names.size(); i++) {
            add(names.get(i), types.get(i), defaults != null ? defaults.get(i) : null);
        }
        this.returnType = returnType;
        this.finished = true;
    }

    /**
     * @param params type and default value (or null) by name, in parameter order
     */
    public FunctionTypeImpl(Map<String, Pair<Type, Term>> params, Type returnType) {
        super(null);
        // Parameter order is whatever order the map's entrySet iterates in.
        for (Map.Entry<String, Pair<Type, Term>> param : params.entrySet()) {
            add(param.getKey(), param.getValue().left, param.getValue().right);
        }
        this.returnType = returnType;
        this.finished = true;
    }

    /**
     * Skips the finished check; the constructors call it directly, and addParameter calls it after
     * its own check.
     */
    private void add(String name, Type type, Term defaultValue) {
        parameterNames.add(name);
        parameterTypes.add(type);
        parameterDefaults.add(defaultValue);
    }

    public void addParameter(BuildContext buildContext, Location location, String name, Type type, Term defaultValue) {
        if (finished) {
            buildContext.error(location, "parameter \"{0}\" added to a finished signature", name);
        } else {
            add(name, type, defaultValue);
        }
    }

    public void addParameter(BuildContext buildContext, Location location, String name, Type type) {
        addParameter(buildContext, location, name, type, null);
    }

    public void setReturnType(Type returnType) {
        this.returnType = returnType;
    }

    public void finish() {
        finished = true;
    }

    public int getArity() {
        return parameterNames.size();
    }

    public List<String> getParameterNames() {
        // Returns the internal list itself, so changes to it change this signature.
        return parameterNames;
    }

    public boolean hasParameter(String name) {
        return parameterNames.contains(name);
    }

    public int getParameterIndex(String name) {
        // Gives -1 when the name is absent; with a repeated name, the first match is used.
        return parameterNames.indexOf(name);
    }

    public String getParameterName(int index) {
        return parameterNames.get(index);
    }

    public Type getParameterType(int index) {
        return parameterTypes.get(index);
    }

    public Type getParameterType(String name) {
        int index = getParameterIndex(name);
        // Unlike the index-based getter, an unknown name gives null instead of an exception.
        return index >= 0 ? parameterTypes.get(index) : null;
    }

    public Term getParameterDefaultValue(int index) {
        return parameterDefaults.get(index);
    }

    public Term getParameterDefaultValue(String name) {
        int index = getParameterIndex(name);
        return index >= 0 ? parameterDefaults.get(index) : null;
    }

    public Type getReturnType() {
        return returnType;
    }

    public void calculateDefaultValueTypes(Resolver resolver, BuildContext buildContext) {
        for (int i = 0; i < parameterDefaults.size(); i++) {
            Term defaultValue = parameterDefaults.get(i);
            // A default that fails to type is skipped, with no error added here.
            if (defaultValue != null && defaultValue.calculateType(resolver, buildContext)) {
                Type type = parameterTypes.get(i);
                if (defaultValue.getType().canCoerceTo(type)) {
                    // The default is replaced by its asType conversion, so later reads see the
                    // converted term.
                    parameterDefaults.set(i, defaultValue.asType(type));
                } else {
                    buildContext.error(defaultValue.getLocation(), "calculated type \"{0}\" of default value \"{1}\" for parameter \"{2}\" is incompatible with declared parameter type \"{3}\"",
                            defaultValue.getType().getExpression(), TermDumper.dump(defaultValue),
                            parameterNames.get(i), type.getExpression());
                }
            }
        }
    }

    /**
     * The signature in lambda header form, e.g. "a:integer, b:integer=1 :: integer".
     */
    public String getExpression() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parameterNames.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(parameterNames.get(i)).append(':')
                    .append(parameterTypes.get(i).getExpression());
            if (parameterDefaults.get(i) != null) {
                sb.append('=').append(TermDumper.dump(parameterDefaults.get(i)));
            }
        }
        // Example: one parameter x of type t with no default and return type r gives "x:t :: r".
        // With no parameters the result is ":: r", without the leading space.
        if (returnType != null) {
            sb.append(sb.length() > 0 ? " :: " : ":: ").append(returnType.getExpression());
        }
        return sb.toString();
    }

    public Type subst(Map<String, Type> bindings) {
        Type substReturnType = returnType != null ? returnType.subst(bindings) : null;
        boolean changed = substReturnType != returnType;
        List<Type> substTypes = new ArrayList<Type>();
        for (Type type : parameterTypes) {
            Type substType = type.subst(bindings);
            // Changes are detected by identity, so a type whose subst returns itself counts as
            // unchanged.
            changed |= substType != type;
            substTypes.add(substType);
        }
        return changed ? copy(substTypes, substReturnType) : this;
    }

    /**
     * A complete signature with the same parameter names and defaults.
     */
    protected FunctionTypeImpl copy(List<Type> types, Type returnType) {
        // The new instance copies the names and defaults into its own lists, but the default terms
        // themselves are shared.
        return new FunctionTypeImpl(parameterNames, types, parameterDefaults, returnType);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FunctionTypeImpl that = (FunctionTypeImpl) o;
        return parameterNames.equals(that.parameterNames) && parameterTypes.equals(that.parameterTypes)
                && parameterDefaults.equals(that.parameterDefaults)
                && (returnType != null ? returnType.equals(that.returnType) : that.returnType == null);
    }

    public int hashCode() {
        int result = parameterNames.hashCode();
        result = 31 * result + parameterTypes.hashCode();
        // Defaults are left out of the hash. Equal signatures still hash alike, since equals
        // compares everything hashed here.
        return 31 * result + (returnType != null ? returnType.hashCode() : 0);
    }
}
