package fiber.core.impl.type;

import fiber.core.api.BuildContext;
import fiber.core.api.type.Type;

import java.util.Map;

/**
 * A type variable "@name", bound by unification when a function is invoked. It stands for any
 * type, or for any numeric type when created numeric-only.
 */
public class TypeVariableImpl extends AbstractType {

    protected final String name;
    protected final boolean numericOnly;

    public TypeVariableImpl(String name) {
        this(name, false);
    }

    public TypeVariableImpl(String name, boolean numericOnly) {
        super("@" + name);
        this.name = name;
        this.numericOnly = numericOnly;
    }

    /**
     * Whether this variable may stand for the given type.
     */
    protected boolean admits(Type type) {
        return !numericOnly || type.isNumericType() || type instanceof TypeVariableImpl;
    }

    /**
     * A value of unknown type is accepted wherever the variable may stand for the target type.
     */
    public boolean canCoerceTo(Type type) {
        return admits(type);
    }

    /**
     * Binds this variable to the argument type. If it is already bound, the binding is kept when the
     * argument coerces to it and widened to the argument type when the binding coerces to that.
     */
    public boolean unify(Type argType, Map<String, Type> bindings, BuildContext buildContext) {
        Type bound = bindings.get(name);
        if (bound != null && argType.canCoerceTo(bound)) {
            return true;
        }
        if ((bound != null && !bound.canCoerceTo(argType)) || !admits(argType)) {
            return false;
        }
        bindings.put(name, argType);
        return true;
    }

    public Type subst(Map<String, Type> bindings) {
        Type bound = bindings.get(name);
        return bound != null ? bound : this;
    }

    public boolean isVariable() {
        return true;
    }

    public boolean isNumericType() {
        return numericOnly;
    }

    public boolean isOrderedType() {
        return numericOnly;
    }

    public boolean equals(Object o) {
        return super.equals(o) && numericOnly == ((TypeVariableImpl) o).numericOnly;
    }
}
