/*
 * Holds one shared lookup of the ten base type singletons by their expression name. The
 * constructor fetches each type through its own getter and files it under getExpression(). After
 * that, getType only reads the map. Each getter hands back the static instance of the matching
 * type class, so callers share one object per base type.
 */
package fiber.core.impl.type.base;

import fiber.core.api.type.Type;
import fiber.core.api.type.base.BaseTypes;
import fiber.core.api.type.base.BooleanType;
import fiber.core.api.type.base.CharType;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.api.type.base.StringType;

import java.util.HashMap;
import java.util.Map;

/**
 * The base type singletons, shared by all models, and their lookup by expression name.
 */
public class BaseTypesImpl implements BaseTypes {

    /**
     * Created eagerly when this class loads, which in turn loads every base type class through the
     * getters the constructor calls.
     */
    private static final BaseTypesImpl instance = new BaseTypesImpl();

    private final Map<String, Type> typeMap = new HashMap<String, Type>();

    private BaseTypesImpl() {
        // A type left out of this array can still be fetched through its getter, but not by name
        // through getType.
        for (Type type : new Type[] {getStringType(), getCharType(), getBooleanType(), getIntegerType(),
                getLongType(), getFloatType(), getDoubleType(), getDateType(), getBlobType(), getVoidType()}) {
            typeMap.put(type.getExpression(), type);
        }
    }

    public static BaseTypesImpl getInstance() {
        return instance;
    }

    /**
     * Returns null for any name that is not a base type expression, such as "integer[]" or an
     * entity name.
     */
    public Type getType(String name) {
        return typeMap.get(name);
    }

    public StringType getStringType() {
        return StringTypeImpl.getInstance();
    }

    public CharType getCharType() {
        return CharTypeImpl.getInstance();
    }

    public BooleanType getBooleanType() {
        return BooleanTypeImpl.getInstance();
    }

    public IntegerType getIntegerType() {
        return IntegerTypeImpl.getInstance();
    }

    public LongType getLongType() {
        return LongTypeImpl.getInstance();
    }

    public FloatType getFloatType() {
        return FloatTypeImpl.getInstance();
    }

    public DoubleType getDoubleType() {
        return DoubleTypeImpl.getInstance();
    }

    public Type getDateType() {
        return DateTypeImpl.getInstance();
    }

    public Type getBlobType() {
        return BlobTypeImpl.getInstance();
    }

    public Type getVoidType() {
        return VoidTypeImpl.getInstance();
    }
}
