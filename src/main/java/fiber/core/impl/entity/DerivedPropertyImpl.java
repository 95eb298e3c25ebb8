/*
 * Models a property whose value is computed from an expression string and carries it through
 * staged building. buildStructure runs first; parseTerms then turns the expression into valueTerm;
 * typeTerms fixes the property type from that term or checks it against the declared type;
 * checkGuards finally completes core resolution. The invocation, reference and root getters walk
 * valueTerm with a collector on their first call and keep the result in the inherited
 * cachedCollections map under a string key. Each of those getters throws IllegalStateException
 * until core resolution is complete. Equality comes in three strengths, chosen by flags passed to
 * one shared helper.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.impl.term.DataPropertyReferenceCollector;
import fiber.core.impl.term.DataPropertyRootCollector;
import fiber.core.impl.term.FunctionReferenceCollector;
import fiber.core.impl.term.PropertyReferenceCollector;
import fiber.core.impl.term.PropertyRootCollector;
import fiber.core.impl.term.ServiceInvocationCollector;
import fiber.core.impl.term.ServiceReferenceCollector;
import fiber.core.impl.term.TermDumper;

import java.util.Collection;
import java.util.HashSet;

public class DerivedPropertyImpl
       extends AbstractProperty
    implements DerivedProperty
{
    public static final String AdobePatentID_B933 = "AdobePatentID=\"B933\"";

    private final static String UNCHECKED     = "unchecked";
    private final static String NOT_RESOLVED  = "not resolved";

    /**
     * Source text of the value, fixed at construction. parseTerms parses it, and equalsHelper and
     * hashCode call methods on it directly, so a null here throws NullPointerException in those
     * places.
     */
    private final String valueExpression;
    /**
     * Parsed form of valueExpression, set by parseTerms. When a type is declared, fixType replaces
     * it with a term coerced to that type, so collectors that run after typing see the coerced
     * term.
     */
    private Term         valueTerm;

    public DerivedPropertyImpl(Location location,
                               String   name,
                               String   typeExpression,
                               String   valueExpression,
                               String   styleName)
    {
        super(location, name, typeExpression, styleName);
        this.valueExpression = valueExpression;
    }

    public String getValueExpression()
    {
        return valueExpression;
    }

    /**
     * Reading before parseTerms has succeeded is refused rather than returning null.
     */
    public Term getValueTerm()
    {
        if (!termsParsed())
        {
            throw new IllegalStateException("terms not yet parsed");
        }

        return valueTerm;
    }

    /**
     * Replaces the term without touching buildState or cachedCollections, so any collection cached
     * earlier still reflects the previous term.
     */
    public void setValueTerm(Term valueTerm)
    {
        this.valueTerm = valueTerm;
    }

    public Collection<Invocation> getServiceInvocations()
    {
        if (!coreResolutionComplete())
        {
            throw new IllegalStateException(NOT_RESOLVED);
        }

        // The first call collects from valueTerm and stores the result under this key; every later
        // call returns that same collection object.
        final String key = "serviceInvocations";

        // The raw Collection cast lets one map hold collections of different element types; only
        // the key decides which element type comes back.
        Collection<Invocation> serviceInvocations = (Collection) cachedCollections.get(key);

        if (serviceInvocations == null)
        {
            serviceInvocations =
                new ServiceInvocationCollector().collect(valueTerm);

            cachedCollections.put(key, serviceInvocations);
        }

        return serviceInvocations;
    }

    public Collection<FunctionReference> getFunctionReferences()
    {
        if (!coreResolutionComplete())
        {
            throw new IllegalStateException(NOT_RESOLVED);
        }

        final String key = "functionReferences";

        Collection<FunctionReference> functionReferences = (Collection) cachedCollections.get(key);

        if (functionReferences == null)
        {
            functionReferences = new FunctionReferenceCollector().collect(valueTerm);
            cachedCollections.put(key, functionReferences);
        }

        return functionReferences;
    }

    public Collection<Service> getServiceReferences(boolean includeStandard,
                                                    boolean closure)
    {
        if (!coreResolutionComplete())
        {
            throw new IllegalStateException(NOT_RESOLVED);
        }

        // Each combination of the two flags gets its own cache entry. For example,
        // includeStandard=true with closure=false is cached under keyTF, so a closure result never
        // answers a direct query.
        final String keyTT = "serviceReferences(true, true)";
        final String keyTF = "serviceReferences(true, false)";
        final String keyFT = "serviceReferences(false, true)";
        final String keyFF = "serviceReferences(false, false)";
        final String key   = includeStandard ? ( closure ? keyTT : keyTF ) :
                                               ( closure ? keyFT : keyFF );

        Collection<Service> serviceReferences = (Collection) cachedCollections.get(key);

        if (serviceReferences == null)
        {
            // A closure request starts from a fresh set. The direct list for this property is
            // itself fetched, and cached, through this same method with closure=false.
            if (closure)
            {
                serviceReferences =
                    collectServiceReferenceClosure(includeStandard,
                                                   new HashSet<Service>());
            }
            else
            {
                serviceReferences =
                    new ServiceReferenceCollector().collect(valueTerm,
                                                            includeStandard);
            }

            cachedCollections.put(key, serviceReferences);
        }

        return serviceReferences;
    }

    /**
     * Adds this property's direct service references, then the full closure of each property root
     * that is derived, so services reached through chains of derived properties are gathered;
     * non-derived roots add nothing. The HashSet keeps one copy when two roots lead to the same
     * service, and the set passed in is the one returned.
     */
    protected Collection<Service> collectServiceReferenceClosure(boolean includeStandard,
                                                                 HashSet<Service> closureSet)
    {
        closureSet.addAll(getServiceReferences(includeStandard, false));

        for (Property property : getPropertyRoots())
        {
            if (property.isDerived())
            {
                closureSet.addAll(((DerivedProperty)property)
                                    .getServiceReferences(includeStandard, true));
            }
        }

        return closureSet;
    }

    public Collection<PropertyReference> getPropertyReferences()
    {
        if (!coreResolutionComplete())
        {
            throw new IllegalStateException(NOT_RESOLVED);
        }

        final String key = "propertyReferences";

        Collection<PropertyReference> propertyReferences = (Collection) cachedCollections.get(key);

        if (propertyReferences == null)
        {
            // Unlike the root getters below, this keeps the references themselves, which point at
            // properties, rather than the properties they lead to.
            propertyReferences = new PropertyReferenceCollector().collect(valueTerm);
            cachedCollections.put(key, propertyReferences);
        }

        return propertyReferences;
    }

    public Collection<Property> getPropertyRoots()
    {
        if (!coreResolutionComplete())
        {
            throw new IllegalStateException(NOT_RESOLVED);
        }

        final String key = "propertyRoots";

        Collection<Property> propertyRoots = (Collection) cachedCollections.get(key);

        if (propertyRoots == null)
        {
            // The roots are the properties reached from valueTerm; collectServiceReferenceClosure
            // walks them to follow derived chains.
            propertyRoots = new PropertyRootCollector().collect(valueTerm);
            cachedCollections.put(key, propertyRoots);
        }

        return propertyRoots;
    }

    public Collection<PropertyReference> getDataPropertyReferences()
    {
        if (!coreResolutionComplete())
        {
            throw new IllegalStateException(NOT_RESOLVED);
        }

        final String key = "dataPropertyReferences";

        Collection<PropertyReference> dataPropertyReferences = (Collection) cachedCollections.get(key);

        if (dataPropertyReferences == null)
        {
            // Restricted to data-property references, collected by a separate collector and cached
            // under its own key.
            dataPropertyReferences = new DataPropertyReferenceCollector().collect(valueTerm);
            cachedCollections.put(key, dataPropertyReferences);
        }

        return dataPropertyReferences;
    }

    public Collection<DataProperty> getDataPropertyRoots()
    {
        if (!coreResolutionComplete())
        {
            throw new IllegalStateException(NOT_RESOLVED);
        }

        final String key = "dataPropertyRoots";

        Collection<DataProperty> dataPropertyRoots = (Collection) cachedCollections.get(key);

        if (dataPropertyRoots == null)
        {
            dataPropertyRoots = new DataPropertyRootCollector().collect(valueTerm);
            cachedCollections.put(key, dataPropertyRoots);
        }

        return dataPropertyRoots;
    }

    /**
     * Returning true makes collectServiceReferenceClosure cast this object to DerivedProperty and
     * recurse into its closure.
     */
    @Override
    public boolean isDerived()
    {
        return true;
    }

    public boolean isConstraint()
    {
        return false;
    }

    /**
     * Validates the property first, then the style only when no styleName was given. The &= keeps
     * a false from either step, and the style check still runs after the property check has
     * failed.
     */
    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator annotationValidator)
    {
        boolean success = annotationValidator.visitDerivedProperty(this);

        if (getStyleName() == null &&
            getStyle() != null)
        {
            success &= getStyle().acceptAnnotationValidator(annotationValidator);
        }

        return success;
    }

    public boolean isGenerated()
    {
        return false;
    }

    public Object accept(StructuredTypeChildVisitor visitor)
    {
        return visitor.visitDerivedProperty(this);
    }

    /**
     * The inherited build result is returned unchanged; afterwards any style of a derived property
     * has its edit mask reset to null.
     */
    @Override
    public boolean buildStructure(Resolver       resolver,
                                  BuildContext   buildContext)
    {
        boolean built = super.buildStructure(resolver, buildContext);

        if (style != null)
        {
            style.setEditMask(null);
        }

        return built;
    }

    /**
     * Structure must already be built, although that is checked only when assertions are enabled.
     * pushErrorCount and popErrorCount count just the errors raised while parsing the value and
     * style terms. Earlier errors elsewhere therefore do not stop this property from reaching
     * BUILD_STATE_PARSED, while any new error leaves the state unchanged, so termsParsed() reports
     * false.
     */
    @Override
    public boolean parseTerms(Resolver       resolver,
                              BuildContext   buildContext)
    {
        assert structureBuilt();

        buildContext.pushErrorCount();

        valueTerm = resolver.parseTerm(valueExpression, location, buildContext);

        parseStyleTerms(resolver, buildContext);

        if (buildContext.popErrorCount() == 0)
        {
            buildState = BUILD_STATE_PARSED;
        }

        return termsParsed();
    }

    /**
     * buildState 4 is held only while fixType runs for this property. If typing comes back into
     * typeTerms on the same property before that finishes, the first branch reports a
     * self-dependent implicit type instead of recursing again. An already typed property passes
     * through both branches unchanged. On errors the state drops back to BUILD_STATE_PARSED, so a
     * later call can retry.
     */
    @Override
    public boolean typeTerms(Resolver     resolver,
                             BuildContext buildContext)
    {
        if (buildState == 4)
        {
            //ambiguous type
            buildContext.error(location,
                               "derived property \"{0}\" has ambiguous implicit type (self-dependent)",
                               getName());
        }
        else if (!termsTyped())
        {
            assert termsParsed();

            buildContext.pushErrorCount();

            buildState = 4;

            fixType(resolver, buildContext);

            if (buildContext.popErrorCount() == 0)
            {
                buildState = BUILD_STATE_TYPED;
            }
            else
            {
                //set back to parsed state
                buildState = BUILD_STATE_PARSED;
            }
        }

        return termsTyped();
    }

    /**
     * Resolves the declared type if there is one, then always computes the type of the value term.
     * It stops early when resolving the declared type raised errors or when calculateType fails.
     */
    protected void fixType(Resolver     resolver,
                           BuildContext buildContext)
    {
        buildContext.pushErrorCount();

        if (typeExpression != null)
        {
            this.type = resolver.resolveTypeExpression(typeExpression, location, buildContext);
        }

        //the value term type is calculated even when an explicit type is given;
        //the explicit type is then coerced onto the value below

        if (buildContext.popErrorCount() != 0 ||
            !valueTerm.calculateType(resolver, buildContext))
        {
            return;
        }

        // Three cases follow. With a declared type, the value is coerced to it or an
        // incompatibility is reported. Without a declaration, a variable value type is ambiguous.
        // Otherwise the value's own type becomes the property type.
        if (typeExpression != null)
        {
            if (type != null)
            {
                if (valueTerm.getType().canCoerceTo(type))
                {
                    //coerce to the declared type
                    valueTerm = valueTerm.asType(type);
                }
                else
                {
                    buildContext.error(location,
                                       "type \"{0}\" of value expression \"{1}\" is incompatible " +
                                       "with declared type \"{2}\"",
                                       valueTerm.getType().getExpression(),
                                       TermDumper.dump(valueTerm),
                                       type.getExpression());
                }
            }
        }
        else if (valueTerm.getType().isVariable())
        {
            buildContext.error(location,
                               "type of value expression \"{0}\" is ambiguous " +
                               "without explicit type declaration",
                               TermDumper.dump(valueTerm));
        }
        else
        {
            type = valueTerm.getType();
        }

        // This uses the build's total error count, not the pushed one. Any error reported above,
        // including the ambiguous case where type was never assigned, keeps type.isSubtypeOf from
        // being reached. A void type, or any subtype of it, is rejected as a property type.
        if (buildContext.getErrorCount() == 0 &&
            type.isSubtypeOf(resolver.getBaseTypes().getVoidType()))
        {
            buildContext.error(location, type.getExpression() + " is not a valid property type");
        }
    }

    /**
     * completeCoreResolution runs only when the guard is satisfiable with no context, the value is
     * satisfiable under the guard, and the style, if present, passes its own guards. The &&
     * short-circuits, so later checks are skipped after the first failure.
     */
    @Override
    public boolean checkGuards(Resolver     resolver,
                               BuildContext buildContext)
    {
        assert termsTyped();

        if (buildContext.isDebug())
        {
            buildContext.debug(location,
                               "*** DerivedPropertyImpl(\"{0}\").checkGuards ***",
                               name);
        }

        if (resolver.checkGuardSatisfaction(buildContext,
                                            null,
                                            guardTerm) &&
            resolver.checkGuardSatisfaction(buildContext,
                                            guardTerm,
                                            valueTerm) &&
            (style == null ||
             style.checkGuards(resolver, buildContext)))
        {
            completeCoreResolution(resolver);
        }

        return guardsChecked();
    }

    /**
     * Full equality: build state, resolved type, guard and value terms, plus the source fields and
     * styles.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;

        if (obj == null ||
            getClass() != obj.getClass())
        {
            return false;
        }

        return equalsHelper((DerivedPropertyImpl)obj, true, true);
    }

    /**
     * Compares only the source side: name, declared type text, value text and styles. Build state,
     * resolved type and terms are ignored.
     */
    public boolean unresolvedEquals(Declaration declaration)
    {
        if (this == declaration) return true;

        if (declaration == null ||
            getClass() != declaration.getClass())
        {
            return false;
        }

        return equalsHelper((DerivedPropertyImpl)declaration, false, true);
    }

    /**
     * Compares build state, resolved type, name and declared type text, but skips the guard and
     * value terms, the value text and the styles.
     */
    public boolean equalsModuloTermsAndStyles(Property property)
    {
        if (this == property) return true;

        if (property == null ||
            getClass() != property.getClass())
        {
            return false;
        }

        return equalsHelper((DerivedPropertyImpl)property, true, false);
    }

    /**
     * Flag pairs used: (true, true) by equals, (false, true) by unresolvedEquals, (true, false) by
     * equalsModuloTermsAndStyles. includeTerms alone governs valueExpression and styles, while the
     * guard and value terms are compared only when both flags are true.
     */
    protected boolean equalsHelper(DerivedPropertyImpl property,
                                   boolean             includeResolution,
                                   boolean             includeTerms)
    {
        if (includeResolution)
        {
            if (buildState != property.buildState) return false;

            if (type != null ? !type.equals(property.type) : property.type != null)
            {
                return false;
            }

            if (includeTerms)
            {
                if (guardTerm != null ? !guardTerm.equals(property.guardTerm) : property.guardTerm != null)
                {
                    return false;
                }

                if (valueTerm != null ? !valueTerm.equals(property.valueTerm) : property.valueTerm != null)
                {
                    return false;
                }
            }
        }

        if (!name.equals(property.name))
        {
            return false;
        }

        if (typeExpression != null ?
                !typeExpression.equals(property.typeExpression) :
                property.typeExpression != null)
        {
            return false;
        }

        if (includeTerms &&
            !valueExpression.equals(property.valueExpression))
        {
            return false;
        }

        if (includeTerms &&
            !areStylesEqual(property))
        {
            return false;
        }

        return true;
    }

    /**
     * Built only from source fields with multiplier 29, so the hash does not change as the
     * property moves through build states.
     */
    @Override
    public int hashCode()
    {
        int result = name.hashCode();
        result = 29 * result + (typeExpression != null ? typeExpression.hashCode() : 0);
        result = 29 * result + valueExpression.hashCode();
        result = 29 * result + (styleName != null ? styleName.hashCode() : 0);

        return result;
    }
}
