/*
 * Types an index expression base[index]: both operands are typed first so each reports its own
 * errors, the index is replaced by its integer coercion, and the result is the element type of the
 * base's collection type. Equality and hashing cover base and index.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.IndexLookup;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.Type;

import java.util.Objects;

/**
 * base[index]: the base must be a collection, the index an integer; the result is an element.
 */
public class IndexLookupImpl extends AbstractTerm implements IndexLookup {
    private final Term base;
    private Term index;

    public IndexLookupImpl(Location location, Term base, Term index) {
        super(location);
        this.base = base;
        this.index = index;
    }

    public Term getBase() {
        return base;
    }

    public Term getIndex() {
        return index;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        boolean baseTyped = base.calculateType(resolver, buildContext);
        // The index is coerced only if it typed; a failed coercion reports an error and yields
        // null.
        Term coercedIndex = index.calculateType(resolver, buildContext)
                ? coerce(index, resolver.getBaseTypes().getIntegerType(), buildContext) : null;
        if (!baseTyped || coercedIndex == null) {
            return null;
        }
        // The index is swapped for its coerced form only after both operands succeeded, so a
        // failed attempt leaves the original index in place.
        index = coercedIndex;
        // For a base of non-collection type this error comes after the coerced index has already
        // been stored.
        if (!base.getType().isCollectionType()) {
            buildContext.error(location, "index lookup on \"{0}\", a value of non-collection type \"{1}\"",
                    TermDumper.dump(base), base.getType().getExpression());
            return null;
        }
        return ((CollectionType) base.getType()).getElementType();
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitIndexLookup(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexLookupImpl that = (IndexLookupImpl) o;
        return Objects.equals(base, that.base) && Objects.equals(index, that.index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, index);
    }
}
