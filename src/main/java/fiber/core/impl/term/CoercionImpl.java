/*
 * Wraps a term to present it as a target type fixed at construction; typing only checks that the
 * wrapped term, once typed, can be coerced to that target. AbstractTerm.asType creates these
 * whenever a term's type differs from the target.
 */
package fiber.core.impl.term;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Coercion;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermVisitor;
import fiber.core.api.type.Type;

import java.util.Objects;

/**
 * Its type, the desired type, is known at construction; it counts as typed once its term is.
 */
public class CoercionImpl extends AbstractTerm implements Coercion {
    private final Term term;

    public CoercionImpl(Location location, Type desiredType, Term term) {
        super(location, desiredType);
        this.term = term;
    }

    public Term getTerm() {
        return term;
    }

    @Override
    public boolean isTyped() {
        // Because the type is set at construction, AbstractTerm.calculateType would skip this term
        // entirely; also requiring the inner term typed makes typing reach it.
        return type != null && term.isTyped();
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        if (!term.calculateType(resolver, buildContext)) {
            return null;
        }
        // An error here makes calculateType return false, yet the type set at construction is
        // kept, since only a successful result overwrites it.
        if (!term.getType().canCoerceTo(type)) {
            buildContext.error(location, "type \"{0}\" of \"{1}\" cannot be coerced to type \"{2}\"",
                    term.getType().getExpression(), TermDumper.dump(term), type.getExpression());
            return null;
        }
        return type;
    }

    public Object accept(TermVisitor visitor) {
        return visitor.visitCoercion(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CoercionImpl that = (CoercionImpl) o;
        return Objects.equals(type, that.type) && Objects.equals(term, that.term);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, term);
    }
}
