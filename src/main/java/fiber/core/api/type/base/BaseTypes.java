package fiber.core.api.type.base;

import fiber.core.api.type.Type;

/**
 * The built-in types.
 */
public interface BaseTypes {

    /**
     * @return the base type with the given expression name, or null
     */
    public Type getType(String name);

    public StringType getStringType();

    public CharType getCharType();

    public BooleanType getBooleanType();

    public IntegerType getIntegerType();

    public LongType getLongType();

    public FloatType getFloatType();

    public DoubleType getDoubleType();

    public Type getDateType();

    public Type getBlobType();

    public Type getVoidType();
}
