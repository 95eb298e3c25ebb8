package fiber.core.api.type;

import fiber.core.api.BuildContext;
import fiber.core.api.term.Term;

import java.util.Map;

/**
 * A type of the expression language: a base type, a structured type, a collection, a function
 * signature or a type variable.
 */
public interface Type {

    /**
     * The text of this type in the type grammar, e.g. "integer", "Order[]", "@T".
     */
    public String getExpression();

    public boolean isSubtypeOf(Type type);

    /**
     * True if a value of this type is accepted where the given type is required (via asType).
     */
    public boolean canCoerceTo(Type type);

    /**
     * A type both this and the given type can coerce to, or null if there is none.
     */
    public Type getCommonCoercion(Type type);

    /**
     * Unifies this (parameter) type with an argument type, binding type variables by name. A plain
     * mismatch returns false without reporting.
     */
    public boolean unify(Type argType, Map<String, Type> bindings, BuildContext buildContext);

    /**
     * This type with bound type variables replaced by their bindings.
     */
    public Type subst(Map<String, Type> bindings);

    /**
     * The element type of a (nested) collection, otherwise this type.
     */
    public Type getLeafType();

    public boolean isCollectionType();

    public boolean isVariable();

    public boolean isNumericType();

    public boolean isOrderedType();

    public boolean isFiniteType();

    /**
     * The number of values of a finite type.
     */
    public int getCardinality();

    /**
     * A typed term holding the default value of this type, or null if it has none.
     */
    public Term getDefaultValue();

    public boolean isStructuredType();

    public boolean isEntity();

    public boolean isView();

    public boolean isPersistentEntity();

    public boolean isNonPersistentEntity();
}
