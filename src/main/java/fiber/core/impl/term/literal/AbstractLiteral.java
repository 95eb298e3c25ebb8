package fiber.core.impl.term.literal;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.type.Type;
import fiber.core.impl.term.AbstractTerm;

import java.util.Objects;

/**
 * A constant, typed at construction by the base type that creates it. Equal when of the same
 * class with an equal value.
 */
public abstract class AbstractLiteral extends AbstractTerm implements Literal {
    protected final Object value;

    public AbstractLiteral(Location location, Type type, Object value) {
        super(location, type);
        this.value = value;
    }

    protected Type getCalculatedType(Resolver resolver, BuildContext buildContext) {
        return type;
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(value, ((AbstractLiteral) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), value);
    }
}
