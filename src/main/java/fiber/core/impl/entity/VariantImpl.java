/*
 * Models a variant: a selector expression, an ordered list of cases and an optional default. It
 * runs the same phases as other children, in order: buildStructure, parseTerms, typeTerms and
 * checkGuards. Each phase is forwarded to every case and then to the default, and the variant
 * advances its own state only when no error was reported. During parsing, cases are indexed by
 * their literal selector value in caseMap, and repeated values are rejected. After core
 * resolution, the service references used by the selector can be queried, with results cached for
 * each argument combination.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.Literal;
import fiber.core.impl.term.PropertyRootCollector;
import fiber.core.impl.term.ServiceReferenceCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariantImpl extends AbstractStructuredTypeChild implements Variant {

    public static final String AdobePatentID_B935 = "VendorPatentID=\"B935\"";
    private final String selectorExpression;
    private final List<VariantCase> cases;
    private VariantDefault variantDefault;

    /**
     * Set in parseTerms and typed in typeTerms.
     */
    private Term selectorTerm;

    /**
     * A LinkedHashMap keeps cases in the order they were declared; duplicates are found through
     * the equals and hashCode of Literal.
     */
    private final Map<Literal, VariantCase> caseMap;

    public VariantImpl(Location location, String selectorExpression) {
        super(location);
        this.selectorExpression = selectorExpression;
        cases = new ArrayList<VariantCase>();
        caseMap = new LinkedHashMap<Literal, VariantCase>();
    }


    /**
     * @return {@code true}
     */
    @Override
    public boolean isViewChild() {
        return true;
    }

    @Override
    public boolean isVariant() {
        return true;
    }

    @Override
    public boolean isSource() {
        return false;
    }


    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
        // The &= operator keeps visiting after a failure, so every case and the default are
        // validated, and the result is false if any visit failed.
        boolean success = validator.visitVariant(this);
        for (VariantCase variantCase : cases) {
            success &= variantCase.acceptAnnotationValidator(validator);
        }
        if (variantDefault != null) {
            success &= variantDefault.acceptAnnotationValidator(validator);
        }
        return success;
    }


	@Override
	public Object accept(StructuredTypeChildVisitor structuredTypeChildVisitor){
		return structuredTypeChildVisitor.visitVariant(this);
	}


    @Override
    public String getSelectorExpression() {
        return selectorExpression;
    }


    @Override
    public Term getSelectorTerm() {
        return selectorTerm;
    }


    public Collection<VariantCase> getCases() {
        return cases;
    }


    /**
     * Only available after type term phase complete.
     * @return The case map.
     */
    @Override
    public Map<Literal, VariantCase> getCaseMap() {
        // caseMap is filled during parseTerms and cleared by unresolve, so reading it before
        // typing could return a partial map.
        if (!termsTyped()) { throw new IllegalStateException("terms not yet typed"); }
        return caseMap;
    }


    public VariantDefault getDefault() {
        return variantDefault;
    }

    public VariantCase addCase(VariantCase variantCase) {
        // Cases and the default can only be changed before resolution.
        if (isResolved()) {throw new IllegalStateException("already resolved");}
        cases.add(variantCase);
        return variantCase;
    }

    public void setDefault(VariantDefault variantDefault) {
        if (isResolved()) {throw new IllegalStateException("already resolved");}
        this.variantDefault = variantDefault;
    }

    @Override
    public boolean buildStructure(Resolver resolver, BuildContext buildContext) {
        // Resetting first clears caseMap, so a rebuild does not see keys from an earlier parse.
        unresolve();
        buildContext.pushErrorCount();

        for (VariantCase variantCase : cases) {
            variantCase.buildStructure(resolver, buildContext);
        }
        if (variantDefault != null) {
            variantDefault.buildStructure(resolver, buildContext);
        }

        if (buildContext.popErrorCount() == 0) {
            // structure built
            buildState = BUILD_STATE_STRUCTURED;
        }
        return structureBuilt();
    }


	@Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext) {
        assert(structureBuilt());
        buildContext.pushErrorCount();

        selectorTerm = resolver.parseTerm(selectorExpression, location, buildContext);

        // Cases and the default are parsed only when the error count read here is zero.
        if (buildContext.getCurrentErrorCount() == 0) {
            for (VariantCase variantCase : cases) {
                // A case that fails to parse is left out of caseMap. With two cases whose selector
                // is 1, the first is stored and the second is reported, and that error keeps
                // buildState from advancing. A case without a selector expression has a null
                // selectorValue, which LinkedHashMap accepts as a key, so at most one such case
                // can be stored.
                if (variantCase.parseTerms(resolver, buildContext)) {
	                Literal caseSelectorValue = variantCase.getSelectorValue();
	                if (caseMap.containsKey(caseSelectorValue)) {
	                    // duplicate value found - error
	                    buildContext.error(variantCase.getLocation(),
	                                       "variant case selector value appears more than once");
	                } else {
	                    caseMap.put(caseSelectorValue, variantCase);
	                }
                }
            }
            if (variantDefault != null) {
                variantDefault.parseTerms(resolver, buildContext);
            }
        }

        if (buildContext.popErrorCount() == 0) {
            // terms parsed
            buildState = BUILD_STATE_PARSED;
        }
        return termsParsed();
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext) {
        assert(termsParsed());
        buildContext.pushErrorCount();

        selectorTerm.calculateType(resolver, buildContext);

        // Cases and the default are typed only when typing the selector reported no error.
        if (buildContext.getCurrentErrorCount() == 0) {
	        for (VariantCase variantCase : cases) {
	            variantCase.typeTerms(resolver, buildContext);
	        }
	        if (variantDefault != null) {
	            variantDefault.typeTerms(resolver, buildContext);
	        }
        }
        if (buildContext.popErrorCount() == 0) {
            // terms typed
            buildState = BUILD_STATE_TYPED;
        }
        return termsTyped();
    }

    @Override
    public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
        assert(termsTyped());
        buildContext.pushErrorCount();

        for (VariantCase variantCase : cases) {
            variantCase.checkGuards(resolver, buildContext);
        }
        if (variantDefault != null) {
            variantDefault.checkGuards(resolver, buildContext);
        }

        // Success leads to completeCoreResolution rather than a direct state change;
        // getSelectorServiceReferences refuses to run until coreResolutionComplete holds.
        if (buildContext.popErrorCount() == 0) {
            completeCoreResolution(resolver);
        }
        return guardsChecked();
    }

    public Collection<Service> getSelectorServiceReferences(boolean includeStandardService, boolean closure) {
        if (!coreResolutionComplete()) { throw new IllegalStateException("not resolved"); }

        final String keyTT = "serviceReferences(true, true)";
        final String keyTF = "serviceReferences(true, false)";
        final String keyFT = "serviceReferences(false, true)";
        final String keyFF = "serviceReferences(false, false)";

        // The two flags select one of four cache keys; for example, false and true give
        // serviceReferences(false, true).
        final String key =
            includeStandardService ?
                closure ? keyTT : keyTF :
                closure ? keyFT : keyFF;

        @SuppressWarnings({"unchecked"})
        Collection<Service> serviceReferences = (Collection<Service>) cachedCollections.get(key);
        // The first call for a key computes the result and stores it, and later calls return that
        // same collection.
        if (serviceReferences == null) {
            if (closure) {
                serviceReferences = collectServiceReferenceClosure(includeStandardService, new HashSet<Service>());
            } else {
                ServiceReferenceCollector collector = new ServiceReferenceCollector();
                serviceReferences = collector.collect(selectorTerm, includeStandardService);
            }
            cachedCollections.put(key, serviceReferences);
        }
        return serviceReferences;
    }

    /**
     * Starts from the non-closure query, which caches its own result as well. Using a Set means a
     * service reached both directly and through a derived property appears only once.
     */
    protected Collection<Service> collectServiceReferenceClosure(boolean includeStandardService, Set<Service> closureSet) {
        closureSet.addAll(getSelectorServiceReferences(includeStandardService, false));
        PropertyRootCollector propertyCollector = new PropertyRootCollector();
        Set<Property> propertiesInSelector = propertyCollector.collect(selectorTerm);
        for (Property property : propertiesInSelector) {
            // Only derived properties add services; they are queried with closure true, so the
            // services their own definitions depend on are included.
            if (property.isDerived()) {
                DerivedProperty derivedProperty = (DerivedProperty) property;
                Collection<Service> derivedServiceReferences = derivedProperty.getServiceReferences(includeStandardService, true);
                closureSet.addAll(derivedServiceReferences);
            }
        }
        return closureSet;
    }

    @Override
    public void unresolve() {
        // caseMap is cleared before the base reset, so no stale case survives a rebuild.
        caseMap.clear();
        super.unresolve();
    }

    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean equals(Object o) {
        if (this == o) { return true;}
        if (o == null || getClass() != o.getClass()) { return false;}
        return equalsHelper((VariantImpl) o, true);
    }

    @Override
    public boolean unresolvedEquals(Declaration o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        return equalsHelper((VariantImpl) o, false);
    }

    @SuppressWarnings("RedundantIfStatement")
    protected boolean equalsHelper(VariantImpl o, boolean checkResolved) {

        // The resolved form also compares buildState, guardTerm, selectorTerm and full case
        // equality. The unresolved form ignores all of these and compares cases pairwise with
        // unresolvedEquals.
        if (checkResolved) { // check resolution derived states if checkResolved
            if (buildState != o.buildState) {return false;}
            if (guardTerm != null ? !guardTerm.equals(o.guardTerm) : o.guardTerm != null) { return false; }
            if (selectorTerm != null ? !selectorTerm.equals(o.selectorTerm) : o.selectorTerm != null) { return false; }
            if (!cases.equals(o.cases)) {return false;}
            if (variantDefault != null ? !variantDefault.equals(o.variantDefault) : o.variantDefault != null) {return false;}
        } else {
            if (cases.size() != o.cases.size()) {return false;}
            for (int i = 0; i < cases.size(); i++) { if (!cases.get(i).unresolvedEquals(o.cases.get(i))) {return false;} }
            if (variantDefault != null ? !variantDefault.unresolvedEquals(o.variantDefault) : o.variantDefault != null) {return false;}
        }
        if (!selectorExpression.equals(o.selectorExpression)) {return false;}

        return true;
    }


    @Override
    public int hashCode() {
        // The hash covers selector text, cases and default, and each case's hash leaves out its
        // parsed selector value.
        int result = selectorExpression.hashCode();
        result = 31 * result + cases.hashCode();
        result = 31 * result + (variantDefault != null ? variantDefault.hashCode() : 0);
        return result;
    }


}
