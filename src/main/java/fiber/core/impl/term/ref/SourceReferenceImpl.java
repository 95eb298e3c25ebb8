/*
 * Refers to a source that belongs to the base term's structured type; its type is the source's own
 * type, and the source's terms are typed first if that has not happened yet.
 */
package fiber.core.impl.term.ref;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.term.ref.SourceReference;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;

public class SourceReferenceImpl extends AbstractTypeChildReference implements SourceReference {
    public SourceReferenceImpl(Location location, Term baseTerm, Source source) {
        super(location, baseTerm, source);
    }

    @Override
    public String getSourceName() {
        return getSource().getName();
    }

    @Override
    public Source getSource() {
        return (Source) typeChild;
    }

    @Override
    public Object accept(TermVisitor visitor) {
        return visitor.visitSourceReference(this);
    }

    @Override
    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        assert !isTyped();

        // The source's terms are typed here at most once; the result of typeTerms is not checked,
        // and the source's type is returned either way.
        if (!typeChild.termsTyped()) {
            typeChild.typeTerms(resolver, buildContext);
        }

        return getSource().getType();
    }
}
