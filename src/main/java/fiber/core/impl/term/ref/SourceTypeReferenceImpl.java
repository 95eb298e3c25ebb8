/*
 * Refers to a source as a type: its type is the leaf type of the source's type, and equality and
 * hashing rest on the source's full type stored during typing.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.SourceTypeReference;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;

public class SourceTypeReferenceImpl extends AbstractReference implements SourceTypeReference {
    protected final Source source;

    public SourceTypeReferenceImpl(Location location, Source source) {
        super(location);

        this.source = source;
    }

    @Override
    public Source getSource() {
        return source;
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        assert !isTyped();

        // The full source type is kept in the type field while the leaf type is returned; for a
        // source typed as a collection of Item, Item is returned.
        this.type = source.getType();
        if (this.type != null) {
            return this.type.getLeafType();
        } else {
            return null;
        }
    }

    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitSourceTypeReference(this);
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SourceTypeReferenceImpl that = (SourceTypeReferenceImpl) o;

		// Compares the stored source types, so references to two different sources with the same
		// type are equal.
		if (!type.equals(that.type)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return type.hashCode();
	}
}
