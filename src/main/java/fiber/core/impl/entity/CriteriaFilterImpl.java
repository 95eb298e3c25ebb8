/*
 * Turns a filter's two comma-separated text expressions into typed terms: a criteria term and a
 * list of ordering invocations. parseTerms runs first: it splits the criteria text into reference
 * and operation pairs and the order text into invocations of order functions. typeTerms then types
 * these pairs and builds the method signature, one parameter per criterion, while joining
 * criterion invocations into a single AND chain. The order terms are then checked against the
 * ambient entity. Getters for terms and collected properties need resolution to be complete, and
 * cache their property sets until unresolve clears them.
 */
package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.Type;
import fiber.core.impl.BuildContextImpl;
import fiber.core.impl.service.FilterFunctionsService;
import fiber.core.impl.term.DataPropertyReferenceCollector;
import fiber.core.impl.term.DataPropertyRootCollector;
import fiber.core.impl.type.MethodTypeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.keyvalue.DefaultKeyValue;

public class CriteriaFilterImpl extends AbstractFilter implements CriteriaFilter
{
    /**
     * Raw criteria text: comma-separated items, each a property path optionally followed by an
     * operator word; null or empty means no criteria.
     */
    protected final String criteriaExpression;
    /**
     * Raw order text: comma-separated items, each a property path optionally followed by a
     * direction word; null or empty means no ordering.
     */
    protected final String orderExpression;
    protected final boolean isImplicit;
    /**
     * Lazily filled caches, null until first read after resolution and reset to null by unresolve.
     */
    protected Collection<DataProperty> dataPropertyRoots;
    protected Collection<DataProperty> orderTermDataPropertyRoots;
    protected Collection<PropertyReference> dataPropertyReferences;
    /**
     * AND chain of criterion invocations, or null when no criterion was accepted.
     */
    protected Term criteriaTerm;
    /**
     * One single-argument order invocation per order item, kept in the order written.
     */
    protected final Collection<Invocation> orderTerms;
    /**
     * Parsed criteria awaiting typing; the operation is null when no operator word was given, and
     * the list is emptied once typing consumes it.
     */
    protected final List<DefaultKeyValue<Reference, Function>> criteriaList;
    /**
     * Per property name, how many criteria on that property have been added to the signature so
     * far, used to keep parameter names unique.
     */
    protected final Map<String, Integer> paramNameCount;

    public CriteriaFilterImpl(Location location, String name, String criteriaExpression, String orderExpression, boolean isImplicit) {
        super(location, name);
        this.criteriaExpression = criteriaExpression;
        this.orderExpression = orderExpression;
        this.isImplicit = isImplicit;
        criteriaList = new ArrayList<DefaultKeyValue<Reference, Function>>();
        orderTerms = new ArrayList<Invocation>();
        paramNameCount = new HashMap<String, Integer>();
    }

    public boolean isCriteriaBased() {
        return true;
    }

    /**
     * Parses the criteria and order expressions.
     *
     * @param resolver        the declaration locator
     * @param buildContext    the context to report errors to
     * @return true if the expressions were successfully parsed
     */
    public boolean parseTerms(Resolver resolver, BuildContext buildContext)
    {
        // Parsing needs the structure built first.
        assert structureBuilt();
        // All parse results are reset so that a repeated call does not append to terms from an
        // earlier pass.
        criteriaList.clear();
        criteriaTerm = null;
        orderTerms.clear();
        paramNameCount.clear();
        buildContext.pushErrorCount();
        parseCriteriaExpression(resolver, buildContext);
        parseOrderExpression(resolver, buildContext);
        // Success means no errors were reported between the push and this pop, whichever of the
        // two parse steps reported them.
        if (buildContext.popErrorCount() == 0)
        {
            buildState = BUILD_STATE_PARSED;
            return true;
        }
        else
            return false;
    }

    /**
     * Parses the criteria expression.
     *
     * @param resolver        the declaration locator
     * @param buildContext    the context to report errors to
     */
    protected void parseCriteriaExpression(Resolver resolver, BuildContext buildContext)
    {
        if (criteriaExpression != null && !criteriaExpression.equals(""))
        {
            // Example: " age gt , name " trims to "age gt , name" and splits into "age gt" and
            // "name"; each item then splits on its first whitespace run into path and operator.
            for (String criterion : criteriaExpression.trim().split("\\s*,\\s*"))
            {
                String[] items = criterion.split("\\s+", 2);
                // An operator word is looked up by text; a missing word leaves the operation null
                // so a default is inferred during typing.
                Function opFunction = items.length > 1 ? FilterFunctionsService.matchCriteriaFunction(items[1]) : null;
                if (opFunction == null && items.length > 1)
                    buildContext.error(location, "invalid filter criterion comparison operation \"{0}\"", items[1]);
                // The path is still resolved after a bad operator so reference errors for the same
                // item are reported in the same pass.
                Term propTerm = resolver.parseTerm(items[0], location, buildContext);
                // Only terms that resolve to a reference become criteria; anything else is
                // reported.
                if (propTerm instanceof Reference)
                    criteriaList.add(new DefaultKeyValue<Reference, Function>((Reference)propTerm, opFunction));
                else
                    buildContext.error(location, "cannot resolve filter criteria \"{0}\"  to a property reference", items[0]);
            }
        }
    }

    /**
     * Parses the order expression.
     *
     * @param resolver        the declaration locator
     * @param buildContext    the context to report errors to
     */
    protected void parseOrderExpression(Resolver resolver, BuildContext buildContext)
    {
        if (orderExpression != null && !orderExpression.equals(""))
        {
            TermFactory termFactory = resolver.getTermFactory();
            Service filterFunctions = resolver.getModel().getPredefinedService("FilterFunctions");
            for (String orderPair : orderExpression.trim().split("\\s*,\\s*"))
            {
                String[] items = orderPair.split("\\s+", 2);
                if (items.length > 0)
                {
                    Term propTerm = resolver.parseTerm(items[0], location, buildContext);
                    // Without a direction word the item sorts ascending.
                    Function orderFunction = items.length > 1
                            ? FilterFunctionsService.matchOrderFunction(items[1])
                            : FilterFunctionsService.ASCENDING;
                    if (propTerm instanceof Reference && orderFunction != null)
                    {
                        // The property term becomes the single argument of the order function from
                        // the predefined FilterFunctions service.
                        FunctionReference invocationTarget = termFactory.newFunctionReference(location, filterFunctions, orderFunction);
                        List<Term> argList = new ArrayList<Term>();
                        argList.add(propTerm);
                        orderTerms.add(termFactory.newInvocation(location, invocationTarget, argList));
                    }
                    else
                        buildContext.error(location, "invalid order expression \"{0}\".", orderPair);
                }
                else
                    buildContext.error(location, "invalid order expression \"{0}\".", orderPair);
            }
        }
    }

    public boolean typeTerms(Resolver resolver, BuildContext buildContext)
    {
        assert termsParsed();
        // A fresh signature bound to the ambient type is created on each typing pass, before the
        // superclass typing runs.
        signature = new MethodTypeImpl(resolver.getAmbientType());
        super.typeTerms(resolver, buildContext);
        TermFactory termFactory = resolver.getTermFactory();
        Service filterFunctions = resolver.getModel().getPredefinedService("FilterFunctions");
        // The && skips order checking when the criteria fail, and the signature is finished and
        // the state advanced only when both succeed.
        if (buildCriteriaTermAndSignature(resolver, buildContext, termFactory, filterFunctions) &&
                buildOrderTerm(resolver, buildContext))
        {
            signature.finish();
            buildState = BUILD_STATE_TYPED;
            return true;
        }
        else
            return false;
    }

    protected boolean buildCriteriaTermAndSignature(Resolver resolver, BuildContext buildContext, TermFactory termFactory, Service filterFunctions)
    {
        buildContext.pushErrorCount();
        for (DefaultKeyValue<Reference, Function> criterionEntry : criteriaList)
        {
            Reference referenceTerm = criterionEntry.getKey();
            Function operation = criterionEntry.getValue();
            referenceTerm.calculateType(resolver, buildContext);
            // The count read here covers the whole loop scope, so once any criterion has reported
            // an error, later criteria are typed but not added.
            if (buildContext.getCurrentErrorCount() == 0)
            {
                referenceTerm = referenceTerm.getResolved(); // Dereference any external references _before_ we add to the signature
                if (referenceTerm instanceof PropertyReference)
                {
                    Property property = ((PropertyReference)referenceTerm).getProperty();
                    // Only data or source properties may carry criteria; continue skips this entry
                    // without adding a parameter.
                    if (!(property.isData() || property.isSource()))
                    {
                        buildContext.error(location, "filter criteria can only be defined on data or source properties.");
                        continue;
                    }
                    // Repeated criteria on the same property get numbered parameter names
                    Integer existingCount = paramNameCount.get(property.getName());
                    // Example for three criteria on "age": the first finds no count, gets suffix
                    // "" and stores 1; the second raises 1 to 2, gets "_2" and stores 2; the third
                    // gets "_3".
                    String paramSuffix = existingCount == null ? "" : "_" + (existingCount = existingCount + 1);
                    paramNameCount.put(property.getName(), existingCount == null ? 1 : existingCount);
                    if (operation == null)
                        operation = inferDefaultOperation(property);
                    String paramName = property.getName() + paramSuffix;
                    // The leaf type is used, so a criterion on a collection property takes a
                    // parameter of the element type.
                    Type paramType = property.getType().getLeafType();
                    signature.addParameter(buildContext, location, paramName, paramType);
                    FunctionReference invocationTarget = termFactory.newFunctionReference(location, filterFunctions, operation);
                    List<Term> argList = new ArrayList<Term>();
                    argList.add(referenceTerm);
                    // The parameter reference is tied to the signature by name, so it must use the
                    // same paramName just added.
                    Term paramRef = termFactory.newParamReference(location, signature, paramName);
                    argList.add(paramRef);
                    Invocation functionInvocation = termFactory.newInvocation(location, invocationTarget, argList);
                    // Only valid invocations join the chain; for criteria a, b, c the result is
                    // and(and(a, b), c).
                    if (validateCriterionOperation(resolver, functionInvocation, property.getType(), paramType))
                    {
                        criteriaTerm = criteriaTerm == null
                                ? functionInvocation
                                : termFactory.newAndTerm(location, criteriaTerm, functionInvocation);
                    }
                    else
                        buildContext.error(location, "filter criterion specifies an operation incompatible with the type of the criterion property.");
                }
                else
                    buildContext.error(location, "invalid reference in filter criteria.");
            }
        }
        // The pairs are consumed here, so typing again needs parseTerms to refill them.
        criteriaList.clear();
        return buildContext.popErrorCount() == 0;
    }

    protected boolean buildOrderTerm(Resolver resolver, BuildContext buildContext)
    {
        buildContext.pushErrorCount();
        for (Invocation orderTerm : orderTerms)
        {
            // The first argument is the property term placed there by parseOrderExpression.
            Term argTerm = orderTerm.getArguments().iterator().next();
            if (argTerm instanceof Reference)
            {
                argTerm = ((Reference)argTerm).getResolved();
                if (argTerm instanceof PropertyReference)
                {
                    PropertyReference propRef = (PropertyReference)argTerm;
                    // A term is valid only if the invocation types, the property is not derived
                    // and its base type is the ambient type; && stops at the first failure.
                    boolean validTerm = orderTerm.calculateType(resolver, buildContext)
                            && !propRef.getProperty().isDerived()
                            && propRef.getBaseType().equals(resolver.getAmbientType());
                    if (!validTerm)
                        buildContext.error(location, "filter order can only be defined on single-valued data properties directly contained in the parent entity.");
                }
                else
                    buildContext.error(location, "filter order can only be defined on single-valued data properties directly contained in the parent entity.");
            }
            else
                buildContext.error(location, "filter order can only be defined on single-valued data properties directly contained in the parent entity.");
        }
        return buildContext.popErrorCount() == 0;
    }

    /**
     * Used when a criterion has no operator word: collection-typed properties default to CONTAINS,
     * all others to EQUALS.
     */
    protected Function inferDefaultOperation(Property property)
    {
        Type type = property.getType();
        if (type.isCollectionType())
            return FilterFunctionsService.CONTAINS;
        else
            return FilterFunctionsService.EQUALS;
    }

    protected boolean validateCriterionOperation(Resolver resolver, Invocation functionInvocation, Type propType, Type paramType)
    {
        // Typing runs against a throwaway context so its errors do not reach the caller, which
        // reports a single message of its own on failure.
        boolean validity = functionInvocation.calculateType(resolver, new BuildContextImpl());
        Function opFunction = ((FunctionReference)functionInvocation.getTarget()).getFunction();
        // Relational operators also need ordered types on both sides, so for example a
        // greater-than on a property whose type is not ordered fails even if the invocation types.
        if (opFunction.equals(FilterFunctionsService.GREATER_THAN) ||
                opFunction.equals(FilterFunctionsService.GREATER_EQUALS) ||
                opFunction.equals(FilterFunctionsService.LESS_THAN) ||
                opFunction.equals(FilterFunctionsService.LESS_EQUALS))
        {
            validity &= propType.isOrderedType() && paramType.isOrderedType();
        }
        return validity;
    }

    public String getCriteriaExpression()
    {
        return criteriaExpression;
    }

    public Term getCriteriaTerm()
    {
        // Terms are readable only once resolution is complete.
        if (!coreResolutionComplete())
            throw new IllegalStateException("filter criteria term not resolved");
        return criteriaTerm;
    }

    public String getOrderExpression()
    {
        return orderExpression;
    }

    public Collection<Invocation> getOrderTerms()
    {
        if (!coreResolutionComplete())
            throw new IllegalStateException("filter order term not resolved");
        return orderTerms;
    }

    public Collection<PropertyReference> getDataPropertyReferences()
    {
        if (!coreResolutionComplete())
            throw new IllegalStateException("filter not resolved");
        // Built once per resolution as the union of references found in the criteria term and
        // every order term; the set drops duplicates.
        if (dataPropertyReferences == null)
        {
            dataPropertyReferences = new HashSet<PropertyReference>();
            DataPropertyReferenceCollector collector = new DataPropertyReferenceCollector();
            if (criteriaTerm != null)
                dataPropertyReferences.addAll(collector.collect(criteriaTerm));
            for (Term orderTerm : orderTerms)
            {
                dataPropertyReferences.addAll(collector.collect(orderTerm));
            }
        }
        return dataPropertyReferences;
    }

    public Collection<DataProperty> getDataPropertyRoots()
    {
        if (!coreResolutionComplete())
            throw new IllegalStateException("filter not resolved");
        if (dataPropertyRoots == null)
        {
            dataPropertyRoots = new HashSet<DataProperty>();
            DataPropertyRootCollector collector = new DataPropertyRootCollector();
            if (criteriaTerm != null)
                dataPropertyRoots.addAll(collector.collect(criteriaTerm));
            // Order roots come from the cached order set rather than being collected again.
            dataPropertyRoots.addAll(getOrderDataPropertyRoots());
        }
        // Callers get a read-only view of the cache.
        return Collections.unmodifiableCollection(dataPropertyRoots);
    }

    public Collection<DataProperty> getOrderDataPropertyRoots()
    {
        if (!coreResolutionComplete())
            throw new IllegalStateException("filter not resolved");
        if (orderTermDataPropertyRoots == null)
        {
            orderTermDataPropertyRoots = new HashSet<DataProperty>();
            DataPropertyRootCollector collector = new DataPropertyRootCollector();
            for (Term orderTerm : orderTerms)
            {
                orderTermDataPropertyRoots.addAll(collector.collect(orderTerm));
            }
        }
        return Collections.unmodifiableCollection(orderTermDataPropertyRoots);
    }

    public boolean isImplicit()
    {
        return isImplicit;
    }

    /**
     * Full equality also compares resolved state, whereas unresolvedEquals compares only the
     * declared fields.
     */
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;
        else
            return equalsHelper((CriteriaFilterImpl)object, true);
    }

    public boolean unresolvedEquals(Declaration declaration)
    {
        if (this == declaration)
            return true;
        if (declaration == null || getClass() != declaration.getClass())
            return false;
        else
            return equalsHelper((CriteriaFilterImpl)declaration, false);
    }

    protected boolean equalsHelper(CriteriaFilterImpl criteriaFilterImpl, boolean includeResolution)
    {
        // Resolved comparison covers build state, guard term, signature and criteria term, each
        // treated as equal when both are null.
        if (includeResolution)
        {
            if (buildState != criteriaFilterImpl.buildState) return false;
            if (guardTerm != null ? !guardTerm.equals(criteriaFilterImpl.guardTerm) : criteriaFilterImpl.guardTerm != null)
                return false;
            if (signature != null ? !signature.equals(criteriaFilterImpl.signature) : criteriaFilterImpl.signature != null)
                return false;
            if (criteriaTerm != null ? !criteriaTerm.equals(criteriaFilterImpl.criteriaTerm) : criteriaFilterImpl.criteriaTerm != null)
                return false;
        }
        // Declared fields are compared in both modes.
        if (!name.equals(criteriaFilterImpl.name))
            return false;
        if (criteriaExpression != null ? !criteriaExpression.equals(criteriaFilterImpl.criteriaExpression) : criteriaFilterImpl.criteriaExpression != null)
            return false;
        if (orderExpression != null ? !orderExpression.equals(criteriaFilterImpl.orderExpression) : criteriaFilterImpl.orderExpression != null)
            return false;
        if (isImplicit != criteriaFilterImpl.isImplicit)
            return false;

        return true;
    }

    /**
     * Only fields compared in both equality modes feed the hash, so objects equal under either
     * mode share a hash code.
     */
    public int hashCode()
    {
        int result = name.hashCode();
        result = 29 * result + (criteriaExpression != null ? criteriaExpression.hashCode() : 0);
        result = 29 * result + (orderExpression != null ? orderExpression.hashCode() : 0);
        result += (isImplicit ? 1 : 0);
        return result;
    }

    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator)
    {
        // Hands this filter to the validator's criteria-filter visit and returns its result.
        return validator.visitCriteriaFilter(this);
    }

    /**
     * Clears parsed and typed terms, and the property sets collected from them, so the filter must
     * be parsed and typed again before its terms can be read.
     */
    public void unresolve()
    {
        super.unresolve();
        criteriaList.clear();
        criteriaTerm = null;
        orderTerms.clear();
        paramNameCount.clear();
        // The caches are dropped so the next read collects them from the new terms.
        dataPropertyRoots = null;
        orderTermDataPropertyRoots = null;
        dataPropertyReferences = null;
    }
}
