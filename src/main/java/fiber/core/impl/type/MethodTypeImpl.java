package fiber.core.impl.type;

import fiber.core.api.term.Term;
import fiber.core.api.type.MethodType;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * The signature of a method; it keeps the structured type that owns the method (the type of "this").
 */
public class MethodTypeImpl extends FunctionTypeImpl implements MethodType {

    protected final StructuredType owner;

    public MethodTypeImpl(StructuredType owner) {
        this.owner = owner;
    }

    public MethodTypeImpl(StructuredType owner, Map<String, Pair<Type, Term>> params, Type returnType) {
        super(params, returnType);
        this.owner = owner;
    }

    protected MethodTypeImpl(StructuredType owner, List<String> names, List<Type> types, List<Term> defaults,
            Type returnType) {
        super(names, types, defaults, returnType);
        this.owner = owner;
    }

    protected FunctionTypeImpl copy(List<Type> types, Type returnType) {
        return new MethodTypeImpl(owner, parameterNames, types, parameterDefaults, returnType);
    }

    /**
     * Owners are compared by name, since an owner's equality compares its methods in turn.
     */
    public boolean equals(Object o) {
        return super.equals(o) && owner.getName().equals(((MethodTypeImpl) o).owner.getName());
    }

    public int hashCode() {
        return 31 * super.hashCode() + owner.getName().hashCode();
    }
}
