/*
 * Collection type built from an element type and a length, where -1 means unbounded. Its
 * expression is computed from those two values rather than stored. Each relation (subtype,
 * coercion, unification) first checks the length with fits and then defers to the element type.
 * Substitution rebuilds the collection only when the element type changes.
 */
package fiber.core.impl.type;

import fiber.core.api.BuildContext;
import fiber.core.api.term.Term;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;
import fiber.core.impl.term.literal.CollectionLiteralImpl;

import java.util.Collections;
import java.util.Map;

/**
 * A collection of an element type, unbounded ("elem[]") or of a fixed length ("elem[5]"). A
 * collection coerces to another element-wise if the target is unbounded or of the same length.
 */
public class CollectionTypeImpl extends AbstractType implements CollectionType {

    private static final int UNBOUNDED = -1;

    protected final Type elementType;
    protected final int length;

    public CollectionTypeImpl(Type elementType) {
        this(elementType, UNBOUNDED);
    }

    public CollectionTypeImpl(Type elementType, int length) {
        // The stored expression stays null; getExpression, equals and hashCode work from the
        // element type and length instead.
        super(null);
        this.elementType = elementType;
        this.length = length;
    }

    public Type getElementType() {
        return elementType;
    }

    public String getExpression() {
        return elementType.getExpression() + (length == UNBOUNDED ? "[]" : "[" + length + "]");
    }

    protected boolean fits(CollectionTypeImpl target) {
        // Checks the length going from this collection into the target. For example, elem[5] fits
        // elem[] and elem[5], but elem[] fits only elem[], because -1 never equals 5.
        return target.length == UNBOUNDED || target.length == length;
    }

    public boolean isSubtypeOf(Type type) {
        return type instanceof CollectionTypeImpl && fits((CollectionTypeImpl) type)
                && elementType.isSubtypeOf(((CollectionTypeImpl) type).elementType);
    }

    public boolean canCoerceTo(Type type) {
        return type instanceof CollectionTypeImpl && fits((CollectionTypeImpl) type)
                && elementType.canCoerceTo(((CollectionTypeImpl) type).elementType);
    }

    public boolean unify(Type argType, Map<String, Type> bindings, BuildContext buildContext) {
        if (!(argType instanceof CollectionTypeImpl)) {
            // A non-collection argument falls back to the plain coercion test and binds nothing.
            return argType.canCoerceTo(this);
        }
        CollectionTypeImpl argCollection = (CollectionTypeImpl) argType;
        // The argument must fit this parameter's length first. Only then may element unification
        // add bindings for type variables inside the element type.
        return argCollection.fits(this) && elementType.unify(argCollection.elementType, bindings, buildContext);
    }

    public Type subst(Map<String, Type> bindings) {
        Type substElementType = elementType.subst(bindings);
        // An identity test: if substitution left the element type unchanged, this same instance is
        // returned.
        return substElementType == elementType ? this : new CollectionTypeImpl(substElementType, length);
    }

    public Type getLeafType() {
        // Nested collections unwrap recursively, so elem[][] yields the leaf type of elem itself.
        return elementType.getLeafType();
    }

    public boolean isCollectionType() {
        return true;
    }

    /**
     * A collection of a type variable is as undetermined as the variable.
     */
    public boolean isVariable() {
        return elementType.isVariable();
    }

    /**
     * An empty collection literal.
     */
    public Term getDefaultValue() {
        return new CollectionLiteralImpl(null, Collections.<Term>emptyList(), this);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CollectionTypeImpl that = (CollectionTypeImpl) o;
        return length == that.length && elementType.equals(that.elementType);
    }

    public int hashCode() {
        // An unbounded collection adds -1 here.
        return 31 * elementType.hashCode() + length;
    }
}
