package fiber.core.impl.service;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.TypeVariableImpl;
import fiber.core.impl.type.base.BaseTypesImpl;

import java.util.Map;

/**
 * Base of the predefined services. Their functions are static prototypes, typed at creation and
 * shared by every model, so the resolution phases only advance the service's own state and never
 * touch the functions. The type constants are those the prototype signatures use.
 */
public abstract class BuiltinService extends ServiceImpl {

    private static final BaseTypes BASE_TYPES = BaseTypesImpl.getInstance();

    protected static final Type BOOLEAN = BASE_TYPES.getBooleanType();
    protected static final Type CHAR = BASE_TYPES.getCharType();
    protected static final Type DATE = BASE_TYPES.getDateType();
    protected static final Type DOUBLE = BASE_TYPES.getDoubleType();
    protected static final Type FLOAT = BASE_TYPES.getFloatType();
    protected static final Type INTEGER = BASE_TYPES.getIntegerType();
    protected static final Type LONG = BASE_TYPES.getLongType();
    protected static final Type STRING = BASE_TYPES.getStringType();

    /** Any type; binds to the argument's type. */
    protected static final Type ANY = new TypeVariableImpl("any");

    /** Any numeric type; binds to the argument's type, so a result of this type follows it. */
    protected static final Type NUMERIC = new TypeVariableImpl("numeric", true);

    protected static final Type COLLECTION = new CollectionTypeImpl(ANY);
    protected static final Type NUM_COLLECTION = new CollectionTypeImpl(NUMERIC);

    /** The integer constant 0. */
    protected static final Term ZERO = BASE_TYPES.getIntegerType().newConstant(new LocationImpl("predefined:builtin"), 0);

    protected BuiltinService(Location location, String name, Map<String, Function> functions) {
        super(location, name, functions);
    }

    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        buildState = BUILD_STATE_STRUCTURED;
        return true;
    }

    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        buildState = BUILD_STATE_PARSED;
        return true;
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        buildState = BUILD_STATE_TYPED;
        return true;
    }

    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        completeCoreResolution(resolver);
        return true;
    }
}
