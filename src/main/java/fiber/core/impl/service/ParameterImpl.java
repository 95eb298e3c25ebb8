package fiber.core.impl.service;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Parameter;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.Type;
import fiber.core.impl.AbstractDeclaration;
import fiber.core.impl.term.PropertyReferenceCollector;
import fiber.core.impl.term.TermDumper;
import fiber.core.util.NameUtil;

import java.util.Set;

/**
 * A parameter is created either from source expressions or from an already resolved type and
 * default term.
 */
public class ParameterImpl extends AbstractDeclaration implements Parameter {
    protected static final String TYPE_NOT_YET_RESOLVED = "type not yet resolved";
    protected static final String TERMS_NOT_YET_PARSED = "terms not yet parsed";

    protected final String name;
    protected String typeExpression;
    protected String defaultExpression;
    protected Type type;
    protected Term defaultTerm;

    public ParameterImpl(Location location, String name, String typeExpression, String defaultExpression) {
        super(location);
        this.name = name;
        this.typeExpression = typeExpression;
        this.defaultExpression = defaultExpression;
    }

    /**
     * Used by FunctionImpl.parseTerms. type must be non-null, and the expressions are regenerated
     * from it so that parameter-list rendering and unresolvedEquals still work.
     */
    ParameterImpl(Location location, String name, Type type, Term defaultTerm) {
        super(location);
        this.name = name;
        this.type = type;
        this.defaultTerm = defaultTerm;
        this.typeExpression = type.getExpression();
        // Starts in the parsed state because type and defaultTerm are already known.
        this.defaultExpression = (defaultTerm != null) ? TermDumper.dump(defaultTerm) : null;

        // skip straight to handling default expressions
        buildState = BUILD_STATE_PARSED;
    }

    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        return validator.visitParameter(this);
    }

    public String getTypeExpression() {
        return typeExpression;
    }

    public boolean hasDefaultValue() {
        // Based on the expression, so it is valid before parsing.
        return defaultExpression != null;
    }

    public String getDefaultValueExpression() {
        return defaultExpression;
    }

    public Term getDefaultValueTerm() {
        // Null after parsing when there is no default expression.
        if (!termsParsed()) throw new IllegalStateException(TERMS_NOT_YET_PARSED);
        return defaultTerm;
    }

    public Type getType() {
        if (type == null) throw new IllegalStateException(TYPE_NOT_YET_RESOLVED);
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Only the name is checked here; type and default are handled in parseTerms.
     */
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        // Build current state is undefined, so unresolve
        unresolve();

        // Instrument build
        buildContext.pushErrorCount();

        // check name
        if (!NameUtil.isValidName(name, NameUtil.NameType.PARAMETER)) {
            buildContext.error(location, "\"{0}\" is not a valid parameter name. It must contain only letters, numbers or underscores and must not start with a number", name);
        }

        // On success, advance state
        if (buildContext.popErrorCount() == 0) {
            buildState = BUILD_STATE_STRUCTURED;
        }
        return structureBuilt();
    }

    /*
     * Parse terms
     * 1. resolve type expression
     * 2. parse default value expression
     */
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        // instrument
        buildContext.pushErrorCount();

        // resolve type expression
        type = resolver.resolveTypeExpression(typeExpression, location, buildContext);

        // parse default value expression
        if (defaultExpression != null) {
            // Without a default expression, defaultTerm is left as it was.
            defaultTerm = resolver.parseTerm(defaultExpression, location, buildContext);
        }

        // On success, advance state
        if (buildContext.popErrorCount() == 0) {
            // type is assigned whatever the resolver returned, even when errors were reported.
            buildState = BUILD_STATE_PARSED;
        }
        return termsParsed();
    }

    /*
     * Type terms
     * 1. calculate type of default value expression
     * 2. check type of default value expression against the declared type
     */
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        // if we are currently typing terms, that's an error (circular type reference)
        if (buildState == 4) {
            // Re-entry while buildState is 4 means the default value's type depends on itself.
            buildContext.error(location, "default value for parameter \"{0}\" has ambiguous implicit type (self-dependent)", getName());
        } else if (!termsTyped()){
            // assert that we've already parsed the terms
            assert termsParsed();

            // instrument
            buildContext.pushErrorCount();

            // mark that we've started checking parameters
            buildState = 4;

            // type default term
            if (defaultTerm != null) {
                // calculate type for default term, if it exists
                if (defaultTerm.calculateType(resolver, buildContext)) {
                    // check that calculated type is compatible with
                    // declared type.
                    if (defaultTerm.getType().canCoerceTo(type)) {
                        // true up the default term to the declared type of the parameter
                        defaultTerm = defaultTerm.asType(type);
                    } else {
                        // On incompatibility defaultTerm keeps its calculated type, and the error
                        // leaves buildState at 3.
                        buildContext.error(location, "calculated type \"{0}\" of default value \"{1}\" for parameter \"{2}\" is incompatible with declared parameter type \"{3}\"",
                                defaultTerm.getType().getExpression(),
                                TermDumper.dump(defaultTerm),
                                getName(),
                                type.getExpression());
                    }

                    // check if default expression references any properties
                    Set<PropertyReference> propertyReferences = new PropertyReferenceCollector().collect(defaultTerm);
                    // Property references only produce a warning and do not block typing.
                    if (propertyReferences.size() > 0) {
                        boolean first = true;
                        StringBuilder names = new StringBuilder();
                        for (PropertyReference reference : propertyReferences) {
                            if (!first) {
                                // Names are joined without spaces, for example "a,b".
                                names.append(',');
                            }
                            names.append(reference.getPropertyName());
                            first = false;
                        }
                        buildContext.warn(location, "default expression references properties ({0}), which may produce unexpected results", names);
                    }

                }
            }

            // check for errors
            if (buildContext.popErrorCount() == 0) {
                // success, update state
                buildState = BUILD_STATE_TYPED;
            } else {
                // OK, restore our previous state
                buildState = BUILD_STATE_PARSED;
            }
        }
        return termsTyped();
    }

    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        // should be typed
        assert termsTyped();

        // Checked first so the debug message is not formatted unless debugging is on.
        if (buildContext.isDebug()) {
            buildContext.debug(location, "*** ParameterImpl(\"{0}\").checkGuards ***", name);
        }

        // complete core resolution only if the default term satisfies its guards
        if (resolver.checkGuardSatisfaction(buildContext, null, defaultTerm)) {
            // defaultTerm may be null when there is no default.
            completeCoreResolution(resolver);
        }

        return guardsChecked();
    }

    /**
     * Compares only name and typeExpression; the default expression is ignored.
     */
    public boolean unresolvedEquals(Declaration declaration) {
        boolean result = true;
        if (this == declaration) {
            result = true;
        } else if (declaration == null || getClass() != declaration.getClass()) {
            result = false;
        } else {
            ParameterImpl otherParam = (ParameterImpl) declaration;
            if ((name != null) ? !name.equals(otherParam.name) : otherParam.name != null) {
                result = false;
            } else if ((typeExpression != null) ? !typeExpression.equals(otherParam.typeExpression) : otherParam.typeExpression != null) {
                result = false;
            }
        }
        return result;
    }

}
