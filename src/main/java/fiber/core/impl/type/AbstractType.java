/*
 * Default behaviour for the type classes. Each type carries a textual expression, and coercion,
 * common coercion and unification all fall back on plain equality. Every category check here
 * answers false, cardinality is 0, and there is no default value; subclasses override what they
 * refine.
 */
package fiber.core.impl.type;

import fiber.core.api.BuildContext;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;

import java.util.Map;

/**
 * Base of all types. A plain type is a subtype of and coerces to itself only; types are equal when
 * they are of the same class and have the same expression.
 */
public abstract class AbstractType implements Type {

    protected String expression;

    public AbstractType(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public boolean isSubtypeOf(Type type) {
        return equals(type);
    }

    public boolean canCoerceTo(Type type) {
        return isSubtypeOf(type);
    }

    public Type getCommonCoercion(Type type) {
        // The case where the other type coerces to this one is tested first. For two unequal plain
        // types neither test passes and the result is null; for equal ones it is this.
        return type.canCoerceTo(this) ? this : canCoerceTo(type) ? type : null;
    }

    public boolean unify(Type argType, Map<String, Type> bindings, BuildContext buildContext) {
        // Plain types bind no variables. The map is left untouched, and the answer is just whether
        // the argument coerces to this type.
        return argType.canCoerceTo(this);
    }

    public Type subst(Map<String, Type> bindings) {
        return this;
    }

    public Type getLeafType() {
        return this;
    }

    public boolean isCollectionType() {
        return false;
    }

    public boolean isVariable() {
        return false;
    }

    public boolean isNumericType() {
        return false;
    }

    public boolean isOrderedType() {
        return false;
    }

    public boolean isFiniteType() {
        return false;
    }

    public int getCardinality() {
        return 0;
    }

    public Term getDefaultValue() {
        return null;
    }

    public boolean isStructuredType() {
        return false;
    }

    public boolean isEntity() {
        return false;
    }

    public boolean isView() {
        return false;
    }

    public boolean isPersistentEntity() {
        return false;
    }

    public boolean isNonPersistentEntity() {
        return false;
    }

    /**
     * Compares the stored expression field, not getExpression(). CollectionTypeImpl and
     * FunctionTypeImpl, which pass null and compute their expression, override this method.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        String otherExpression = ((AbstractType) o).expression;
        return expression != null ? expression.equals(otherExpression) : otherExpression == null;
    }

    public int hashCode() {
        return expression != null ? expression.hashCode() : 0;
    }

    public String toString() {
        return getExpression();
    }
}
