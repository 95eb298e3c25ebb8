/*
 * Represents a call of a term by positional or named arguments and type-checks it.
 * getCalculatedType types the target and every argument, then calcPositional or calcNamed unifies
 * each argument with its parameter type to collect type-variable bindings and fills gaps from
 * parameter default values. If no new errors were recorded, each argument is coerced to its
 * substituted parameter type, and both the list and the map of arguments, plus their omission
 * flags, are filled in parameter order. The result type is the function's return type with the
 * bindings substituted.
 */
package fiber.core.impl.term.function;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.LateBoundDotReference;
import fiber.core.api.term.ref.MethodReference;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;
import fiber.core.util.IterableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Predicate;

public class InvocationImpl extends AbstractTerm implements Invocation {

    protected final Term target;
    /**
     * Also filled in by calcNamed, but only when its checks record no errors.
     */
    protected List<Term> arguments; // null if argument map was given
    /**
     * Also filled in by calcPositional, but only when its checks record no errors.
     */
    protected Map<String, Term> argumentMap; // null if arguments were given

    protected final boolean wasPositional;

    /**
     * One flag per argument slot, in the same order as arguments; true where a parameter default
     * value stood in for a missing argument.
     */
    protected final List<Boolean> omissions;
    protected final Map<String, Boolean> omissionMap;

    public InvocationImpl(Location location, Term target, Collection<Term> args) {
        super(location);
        this.target = target;
        // A List is kept as given rather than copied, so the defaults and coerced terms written
        // later change the caller's list.
        this.arguments = (args instanceof List) ? (List<Term>) args : new ArrayList<Term>(args);
        argumentMap = null;
        wasPositional = true;

        omissions = new ArrayList<Boolean>();
        omissionMap = new LinkedHashMap<String, Boolean>();
    }

    public InvocationImpl(Location location, Term target, Map<String, Term> argMap) {
        super(location);
        this.target = target;
        this.arguments = null;
        this.argumentMap = argMap;
        wasPositional = false;

        omissions = new ArrayList<Boolean>();
        omissionMap = new LinkedHashMap<String, Boolean>();
    }

    public Term getTarget() {
        return target;
    }

    public List<Term> getArguments() {
        return arguments;
    }

    public Map<String, Term> getArgumentMap() {
        return argumentMap;
    }

    /**
     * Needs a successful typing pass; a position beyond the argument count makes get throw
     * IndexOutOfBoundsException.
     */
    public boolean wasArgumentOmitted(int pos) {
        if (!isTyped())
            throw new IllegalStateException("not yet typed");

        return omissions.get(pos);
    }

    public boolean wasArgumentOmitted(String name) {
        if (!isTyped())
            throw new IllegalStateException("not yet typed");

        // A name with no entry yields null, and unboxing it throws NullPointerException.
        return omissionMap.get(name);
    }

    public boolean wasPositional() {
        return wasPositional;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        // Named calls type the values of the map, so the target and every argument must type
        // successfully before any parameter checks run.
        Collection<Term> args = wasPositional() ? arguments : argumentMap.values();
        if (target.calculateType(resolver, buildContext)
                && IterableUtil.andReduce(args, resolveTerm(resolver, buildContext))) {
            // A target that types fine but is not a FunctionType is reported, and the method
            // returns null.
            if (target.getType() instanceof FunctionType)
                return calculateResultType((FunctionType) target.getType(), buildContext);
            else
                buildContext.error(location, "invocation of non-function/method");
        }
        return null;
    }

    protected Type calculateResultType(FunctionType functionType, BuildContext buildContext) {
        Map<String, Type> typeBindings = wasPositional()
                ? calcPositional(functionType, buildContext)
                : calcNamed(functionType, buildContext);

        // The bindings are null only after the too-many-arguments error, so other errors still
        // yield a substituted return type.
        return (typeBindings != null) ? functionType.getReturnType().subst(typeBindings) : null;
    }

    private Map<String, Type> calcPositional(FunctionType functionType, BuildContext buildContext) {
        int paramc = functionType.getArity();
        int argc = arguments.size();

        // For example, arity 2 with 3 arguments stops here with no omission flags recorded.
        if (argc > paramc) {
            buildContext.error(location, "too many arguments in call to function/method \"{0}\"", targetName(target));
            return null;
        } else {
            Map<String, Type> typeBindings = new HashMap<String, Type>();

            // unify each actual argument with parameter of the function type
            // in order to determine if this call is valid and to calculate its return type

            buildContext.pushErrorCount();
            // The error count pushed above lets popErrorCount report only the errors raised by
            // this call's checks.
            for (int i = 0; i < argc; i++) {
                unifyArg(arguments.get(i), functionType.getParameterType(i), functionType.getParameterName(i),
                        typeBindings, buildContext);
                // Supplied arguments are never omissions, and each flag sits at the same index as
                // its argument.
                omissions.add(false);
            }

            // for truly omitted arguments, use the defined default values instead

            for (int i = argc; i < paramc; i++) {
                // Defaults are appended after the supplied arguments. A parameter without a
                // default reports an error, so the coercion below runs only when every trailing
                // parameter got one and the list holds exactly paramc entries.
                Term defaultValue = functionType.getParameterDefaultValue(i);
                if (defaultValue != null) {
                    arguments.add(defaultValue);
                    omissions.add(true);
                }
                else {
                    buildContext.error(location, "missing argument \"{0}\" in call to function/method \"{1}\"",
                            functionType.getParameterName(i), targetName(target));
                }
            }

            // all going well we have by now a complete list of arguments.
            // coerce them now to ensure they have exactly the types as needed...

            if (buildContext.popErrorCount() == 0) {
                // The map is rebuilt from scratch in parameter order, which the LinkedHashMap
                // preserves.
                argumentMap = new LinkedHashMap<String, Term>(paramc);
                for (int i = 0; i < paramc; i++) {
                    // Substituting the unification bindings turns type variables into the concrete
                    // types this call needs.
                    Type paramType = functionType.getParameterType(i).subst(typeBindings);
                    Term coercedArg = arguments.get(i).asType(paramType);
                    arguments.set(i, coercedArg);
                    String paramName = functionType.getParameterName(i);
                    argumentMap.put(paramName, coercedArg);
                    omissionMap.put(paramName, omissions.get(i));
                }
            }

            return typeBindings;
        }
    }

    /**
     * Unlike calcPositional, this method has no count check, because unknown names are reported
     * one by one below.
     */
    private Map<String, Type> calcNamed(FunctionType functionType, BuildContext buildContext) {
        Map<String, Type> typeBindings = new HashMap<String, Type>();

        // unify each actual argument with parameter of the function type
        // in order to determine if this call is valid and to calculate its return type

        Collection<String> paramNames = functionType.getParameterNames();
        // As in calcPositional, the pushed count covers only this call's own errors.
        buildContext.pushErrorCount();
        // Unknown names are reported at the argument's own location but still count as entries.
        for (Map.Entry<String,Term> entry : argumentMap.entrySet()) {
            String argName = entry.getKey();
            Term arg = entry.getValue();
            if (!paramNames.contains(argName)) {
                buildContext.error(arg.getLocation(), "unknown argument \"{0}\" in invocation of \"{1}\"",
                        argName, targetName(target));
            } else {
                unifyArg(arg, functionType.getParameterType(argName), argName, typeBindings, buildContext);
            }

            // The false flag is recorded even for an unknown name.
            omissionMap.put(argName, false);
        }

        // for truly omitted arguments, use the defined default values instead

        Set<String> argNames = argumentMap.keySet();
        // Defaults are put into argumentMap after the supplied entries. That map is the one passed
        // to the constructor, so the caller sees these additions.
        for (String paramName : paramNames) {
            if (!argNames.contains(paramName)) {
                Term defaultValue = functionType.getParameterDefaultValue(paramName);
                if (defaultValue != null) {
                    argumentMap.put(paramName, defaultValue);
                    omissionMap.put(paramName, true);
                }
                else {
                    buildContext.error(location, "missing argument \"{0}\" in call to function/method \"{1}\"",
                            paramName, targetName(target));
                }
            }
        }

        // all going well we have by now a complete list of arguments.
        // coerce them now to ensure they have exactly the types as needed...

        if (buildContext.popErrorCount() == 0) {
            // With no errors there are no unknown names and no missing parameters, so the map
            // holds exactly arity entries. The list starts in map order, and the loop below moves
            // each term to its parameter index.
            arguments = new ArrayList<Term>(argumentMap.values());
            // The flags are prefilled so that set can address every parameter index.
            for (int i = 0; i < functionType.getArity(); i++) {
                omissions.add(false);
            }

            for (Map.Entry<String,Term> entry : argumentMap.entrySet()) {
                String paramName = entry.getKey();
                Type paramType = functionType.getParameterType(paramName).subst(typeBindings);
                Term coercedArg = entry.getValue().asType(paramType);
                // setValue replaces the map entry in place, keeping the map and the list
                // consistent.
                entry.setValue(coercedArg);
                int paramIndex = functionType.getParameterIndex(paramName);
                // For example, if b is supplied before a, b is first at index 0, and here each
                // term is written to its real index.
                arguments.set(paramIndex, coercedArg);
                omissions.set(paramIndex, omissionMap.get(paramName));
            }
        }

        return typeBindings;
    }

    private void unifyArg(Term arg, Type paramType, String paramName, Map<String, Type> typeBindings,
                          BuildContext buildContext) {
        Type argType = arg.getType();
        // unify both checks compatibility and adds any type-variable bindings it finds to
        // typeBindings, which later arguments and the return type reuse.
        if (!paramType.unify(argType, typeBindings, buildContext)) {
            buildContext.error(arg.getLocation(), "type mismatch in invocation of \"{0}\", " +
                    "parameter \"{1}\": argument type \"{2}\" incompatible with parameter type \"{3}\"",
                    targetName(target), paramName, argType.getExpression(), paramType.getExpression());
        }
    }

    /**
     * Adapts calculateType to the Predicate that andReduce expects, so each argument is typed
     * against the same resolver and context.
     */
    protected static Predicate<Term> resolveTerm(final Resolver resolver, final BuildContext buildContext) {
        return new Predicate<Term>() {
            public boolean evaluate(Term term) {
                return term.calculateType(resolver, buildContext);
            }
        };
    }

    /**
     * A late-bound dot reference is followed recursively to its resolved term. Anything that is
     * not a function or method reference is named "(lambda)" in messages.
     */
    protected String targetName(Term term) {
        return (term instanceof LateBoundDotReference)
            ? targetName(((LateBoundDotReference) term).getResolved())
            : (term instanceof FunctionReference)
            ? ((FunctionReference) term).getFunctionName()
            : (term instanceof MethodReference)
            ? ((MethodReference) term).getMethodName()
            : "(lambda)";
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitInvocation(this);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InvocationImpl that = (InvocationImpl) o;

        // Only this object's form decides which collection is compared; the wasPositional flag
        // itself is not compared.
        if (wasPositional()) {
            if (!arguments.equals(that.arguments)) return false;
        }
        else {
            if (!argumentMap.equals(that.argumentMap)) return false;
        }

        if (!target.equals(that.target)) return false;

        return true;
    }

    public int hashCode() {
        int result = target.hashCode();
        // Hashes the same collection that equals compares, so equal objects get equal hashes.
        result = 29 * result + (wasPositional() ? arguments.hashCode() : argumentMap.hashCode());
        return result;
    }
}
