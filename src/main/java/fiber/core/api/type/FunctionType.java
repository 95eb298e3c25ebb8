package fiber.core.api.type;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.term.Term;

import java.util.List;

/**
 * A function signature: ordered named parameters, each with a type and an optional default value,
 * and a return type.
 */
public interface FunctionType extends Type {

    public void addParameter(BuildContext buildContext, Location location, String name, Type type, Term defaultValue);

    public void addParameter(BuildContext buildContext, Location location, String name, Type type);

    public void setReturnType(Type returnType);

    /**
     * Seals the parameter list.
     */
    public void finish();

    public int getArity();

    public List<String> getParameterNames();

    public boolean hasParameter(String name);

    /**
     * @return the position of the named parameter, or -1
     */
    public int getParameterIndex(String name);

    public String getParameterName(int index);

    public Type getParameterType(int index);

    public Type getParameterType(String name);

    /**
     * @return the default value, or null if the parameter has none
     */
    public Term getParameterDefaultValue(int index);

    public Term getParameterDefaultValue(String name);

    /**
     * @return the return type, or null while it is not known
     */
    public Type getReturnType();

    /**
     * Types the default values and coerces them to their parameter types, reporting mismatches.
     */
    public void calculateDefaultValueTypes(Resolver resolver, BuildContext buildContext);
}
