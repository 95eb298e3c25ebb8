/*
 * Holds the state shared by the property kinds: an optional style given by name or as a child, a
 * type expression and its resolved type, and an ordered list of children. buildStructure resolves
 * the style, parseStyleTerms parses its terms, and the typed accessors then work only after the
 * build has reached the matching stage. Any change to the children calls unresolve, so the
 * property must be built again. After core resolution, two collectors walk every term held by the
 * style, gathering the properties it depends on and the references it makes. Each result is cached
 * per key until the caches are cleared.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.PropertyChild;
import fiber.core.api.scope.Resolver;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.Type;
import fiber.core.impl.term.PropertyReferenceCollector;
import fiber.core.impl.term.PropertyRootCollector;
import fiber.core.impl.type.AbstractNamedStructuredTypeChild;
import fiber.core.util.NameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * This class implements {@link Property} and
 * supports its uses.
 */
public abstract class AbstractProperty extends AbstractNamedStructuredTypeChild
    implements Property
{
    /**
     * Starts true in the constructor; callers can switch it off with setRequiresCoreResolution.
     */
    protected boolean requiresCoreResolution;
    protected Style style;
    protected final String styleName;
    /**
     * Holds the style children, among others. Positions run from 0 to size minus 1, and an insert
     * may also use size itself.
     */
    protected final ArrayList<PropertyChild> childList;
    
    protected static final String TERMS_NOT_YET_TYPED = "terms not yet typed";
  

    
    protected final String typeExpression;
    protected Type type;
    
    
    public AbstractProperty(Location location, String name, String typeExpression, String styleName)
    {
        // A styleName of "  " is stored as null, so later code only has to test for null.
        super(location, name);
        
        // a blank styleName is treated as no style
        if ((styleName != null) && styleName.trim().equals(""))
            this.styleName = null;
        else
            this.styleName = styleName;
               
        this.typeExpression = typeExpression;
        this.childList = new ArrayList<PropertyChild>();
        requiresCoreResolution = true;
    }

    public boolean isProperty()
    {
        return true;
    }

    public boolean isData()
    {
        return false;
    }

    public boolean isDerived()
    {
        return false;
    }

    public boolean isSource()
    {
        return false;
    }

    
    /**
     * get the style of the property.
     * 
     * @return the style of the property
     */
    public Style getStyle()
    {
        if (!termsParsed())
            throw new IllegalStateException("terms not yet parsed");
        return style;
    }

    /**
     * Get then name of the style which is assigned to the property
     *
     * @return the name of the style assigned to the property.  May be null
     *         if none specifies.
     */
    public String getStyleName()
    {
        return styleName;
    }

    public boolean buildStructure(Resolver resolver, BuildContext buildContext)
    {
        // Starts from a clean state each time, which also sets style to null. So the "multiple
        // styles" check below only fires when an earlier style child in this same loop has already
        // been built.
        unresolve();
        buildContext.pushErrorCount();

        validateLocalDefinition(buildContext);

        // check styleName attribute
        if (styleName != null)
        {
            Style style = resolver.getModel().getStyle(styleName);
            if (style == null)
                buildContext.error(location, "\"{0}\" is not a valid style",
                                   styleName);
            else
            {
                style.buildStructure(resolver, buildContext);
                // copyStructure receives isData(), which is false here unless a subclass overrides
                // it. Style children below are always copied with true.
                this.style = style.copyStructure(this.isData());
            }
        }
        
        // handle style children
        for (PropertyChild child : childList)
        {
            if (child.isStyle())
            {
                // An error is reported when both forms are given, but the child is still built and
                // can still replace the style taken from the attribute.
                if (styleName != null)
                    buildContext.error(location,
                                       "A property may not specify both a style attribute and a style child");
                else
                {
                    // Example: two style children and no attribute. The first builds, so style is
                    // set. The second raises this error, and it still replaces style if it builds
                    // too.
                    if (style != null)
                        buildContext.error(location,
                                           "Multiple styles specified for property \"{0}\"",
                                           name);
                }

                Style styleChild = ((Style) child).copyStructure(true);
                
                // build the style child in the validation scope of this property
                resolver.pushStyleValidationScope(this);
                    
                // A style child that fails to build leaves the previous style, or null, in place.
                if (styleChild.buildStructure(resolver, buildContext))
                    this.style = styleChild;
                resolver.popScope();
            }
        }

        // The property counts as structured only if no error was reported between the push and
        // this pop, including errors from the style builds above.
        if (buildContext.popErrorCount() == 0)
            buildState = BUILD_STATE_STRUCTURED;

        return structureBuilt();
    }

    protected boolean validateLocalDefinition(BuildContext buildContext)
    {
        buildContext.pushErrorCount();

        if (!NameUtil.isValidName(name, NameUtil.NameType.PROPERTY))
            buildContext.error(location,
                               "\"{0}\" is not a valid property name, it must contain only letters, numbers or underscores and must not start with a number",
                               name);
        // Returns true only when the name check reported no error.
        return buildContext.popErrorCount() == 0;

    }

    /**
     * Precondition: buildStructure has run, because only it sets style from the attribute or a
     * child.
     */
    protected boolean parseStyleTerms(Resolver resolver,
                                      BuildContext buildContext)
    {
        // no style, nothing to parse
        if (style == null)
            return true;
        buildContext.pushErrorCount();
        
        // validation terms are parsed in the validation scope of this property
        resolver.pushStyleValidationScope(this);
            
        style.parseValidationTerms(resolver, buildContext);
        // The scope is popped before parseTerms, so the style's other terms are parsed in the
        // enclosing scope, not the property's validation scope.
        resolver.popScope();
    
        style.parseTerms(resolver, buildContext);

        return buildContext.popErrorCount() == 0;

    }

    public PropertyChild addChild(PropertyChild child)
    {
        return addChildAtPosition(childList.size(), child);
    }

    /**
     * pos may equal the current size, which appends. Any other out-of-range position returns null
     * and leaves the list and the build state untouched.
     */
    public PropertyChild addChildAtPosition(int pos, PropertyChild child)
    {
        if (pos < 0 || pos > childList.size()) return null;
        unresolve();
        childList.add(pos, child);
        return child;
    }

    public List<PropertyChild> getChildList()
    {
        return childList;
    }

    public PropertyChild removeChildByPosition(int position)
    {
        if (position < 0 || position >= childList.size()) return null;

        PropertyChild child = childList.remove(position);

        // The list may hold a null entry, and removing one does not reset the build state.
        if (child != null) unresolve();
        return child;
    }
    
    public void setStyle(Style style)
    {
        this.style = style;
    }


    /**
     * Returns {@code true} if the style of this property and {@code property}
     * are the same.
     *
     *
     * @param property The property against the style of which to compare the
     *                 style.
     * @return {@code true} if the style of this property and {@code property}
     *         are the same.
     */
    public boolean areStylesEqual(AbstractProperty property)
    {
        // Matching non-null names decide the result at once, whatever the style objects are.
        // Otherwise: two non-null styles must be equal, exactly one null style gives false, and
        // two null styles give true. Example: names "a" and "b" with equal style objects give
        // true.
        if (styleName != null && property.styleName != null
            && styleName.equals(property.styleName))
            return true;

        if (style != null && property.style != null && !style.equals(
            property.style))
            return false;

        if ((style != null && property.style == null) || (style == null &&
                                                          property.style !=
                                                          null)) return false;

        return true;
    }
    
    public Type getType()
    {
        if (!termsTyped())
            throw new IllegalStateException(TERMS_NOT_YET_TYPED);
        return type;
    }
    
    public boolean isAggregation()
    {
        if (!termsTyped())
            throw new IllegalStateException(TERMS_NOT_YET_TYPED);
        // Uses the leaf type, so a collection of non-persistent entities still counts as an
        // aggregation.
        return type.getLeafType().isNonPersistentEntity();
    }

    public boolean isAssociation()
    {
        if (!termsTyped())
            throw new IllegalStateException(TERMS_NOT_YET_TYPED);
        return type.getLeafType().isPersistentEntity();
    }
    
    public void setRequiresCoreResolution(boolean requiresCoreResolution)
    {
        this.requiresCoreResolution = requiresCoreResolution;
    }

    public boolean requiresCoreResolution()
    {
        return requiresCoreResolution;
    }
    
    public Collection<Property> getStyleExpressionReferences()
    {
        if (!coreResolutionComplete())
            throw new IllegalStateException("not resolved");
        
        // With no style there is nothing to collect. The shared immutable empty set is returned
        // and nothing is cached.
        if (style == null)
            return Collections.EMPTY_SET;
        
        // cachedCollections compares keys by identity. This works because a string literal is the
        // same interned instance on every call.
        final String key = "stylePropertyRoots";
        Collection<Property> propertyRoots =
            (Collection<Property>)cachedCollections.get(key);
    
        if (propertyRoots == null)
        {
            // LinkedHashSet drops duplicate roots and keeps them in the order first found.
            propertyRoots = new LinkedHashSet<Property>();

            for (Validation validation : style.getValidations())
            {
                // if the validation term is null, then the entire property value should be validated
                // and so the un-derefenced property root is "this" property
                if (validation.getValidationTerm() == null)
                    propertyRoots.add(this);
                else
                    propertyRoots.addAll(new PropertyRootCollector().collect(validation.getValidationTerm()));
                
                if (validation.getTokensTerm() != null)
                    propertyRoots.addAll(new PropertyRootCollector().collect(validation.getTokensTerm()));
    
                if (validation.getKeyTerm() != null)
                    propertyRoots.addAll(new PropertyRootCollector().collect(validation.getKeyTerm()));
    
                if (validation.getBundleTerm() != null)
                    propertyRoots.addAll(new PropertyRootCollector().collect(validation.getBundleTerm()));
    
                if (validation.getTextTerm() != null)
                    propertyRoots.addAll(new PropertyRootCollector().collect(validation.getTextTerm()));

            }
            
            // messages
            for (LocalizeableStyleMessage message: style.getMessageAspects().values())
            {
                if (message.getTokensTerm() != null)
                    propertyRoots.addAll(new PropertyRootCollector().collect(message.getTokensTerm()));
    
                if (message.getKeyTerm() != null)
                    propertyRoots.addAll(new PropertyRootCollector().collect(message.getKeyTerm()));
    
                if (message.getBundleTerm() != null)
                    propertyRoots.addAll(new PropertyRootCollector().collect(message.getBundleTerm()));

                if (message.getTextTerm() != null)
                    propertyRoots.addAll(new PropertyRootCollector().collect(message.getTextTerm()));

            }
            
            // add the edit mask
            if (style.getEditMask() != null)
                propertyRoots.addAll(new PropertyRootCollector().collect(style.getEditMask().getMaskTerm()));

            // add the display mask
            if (style.getDisplayMask() != null)
                propertyRoots.addAll(new PropertyRootCollector().collect(style.getDisplayMask().getMaskTerm()));
            
            // Later calls return this same collection until the cache is cleared.
            cachedCollections.put(key, propertyRoots);
        }
        
        return propertyRoots;
    }


    public Collection<PropertyReference> getStyleExpressionPropertyReferences()
    {
        if (!coreResolutionComplete())
            throw new IllegalStateException("not resolved");
        
        if (style == null)
            return Collections.EMPTY_SET;
        
        final String key = "stylePropertyReferences";
        Collection<PropertyReference> propertyReferences =
            (Collection<PropertyReference>)cachedCollections.get(key);
    
        if (propertyReferences == null)
        {
            propertyReferences = new LinkedHashSet<PropertyReference>();

            for (Validation validation : style.getValidations())
            {
                // A validation with no term adds no reference here, even though the roots variant
                // adds the property itself in that case.
                if (validation.getValidationTerm() != null)
                    propertyReferences.addAll(new PropertyReferenceCollector().collect(validation.getValidationTerm()));
                
                if (validation.getTokensTerm() != null)
                    propertyReferences.addAll(new PropertyReferenceCollector().collect(validation.getTokensTerm()));

                if (validation.getKeyTerm() != null)
                    propertyReferences.addAll(new PropertyReferenceCollector().collect(validation.getKeyTerm()));

                if (validation.getBundleTerm() != null)
                    propertyReferences.addAll(new PropertyReferenceCollector().collect(validation.getBundleTerm()));

                if (validation.getTextTerm() != null)
                    propertyReferences.addAll(new PropertyReferenceCollector().collect(validation.getTextTerm()));

            }
            
            // messages
            for (LocalizeableStyleMessage message: style.getMessageAspects().values())
            {
                if (message.getTokensTerm() != null)
                    propertyReferences.addAll(new PropertyReferenceCollector().collect(message.getTokensTerm()));

                if (message.getKeyTerm() != null)
                    propertyReferences.addAll(new PropertyReferenceCollector().collect(message.getKeyTerm()));

                if (message.getBundleTerm() != null)
                    propertyReferences.addAll(new PropertyReferenceCollector().collect(message.getBundleTerm()));

                if (message.getTextTerm() != null)
                    propertyReferences.addAll(new PropertyReferenceCollector().collect(message.getTextTerm()));

            }
            
            // add the edit mask
            if (style.getEditMask() != null)
                propertyReferences.addAll(new PropertyReferenceCollector().collect(style.getEditMask().getMaskTerm()));

            // add the display mask
            if (style.getDisplayMask() != null)
                propertyReferences.addAll(new PropertyReferenceCollector().collect(style.getDisplayMask().getMaskTerm()));
            
            // Cached under its own key, separately from the roots collection.
            cachedCollections.put(key, propertyReferences);
        }
        
        return propertyReferences;
    }

    @Override
    public void unresolve()
    {
        super.unresolve();
        type = null;
        
        // The style is unresolved and then dropped, so getStyle gives null after the next parse
        // until buildStructure sets it again.
        if (style != null)
        {
            style.unresolve();
            style = null;
        }
    }
    
    
    
    public boolean hasDeclaredType()
    {
        // False both when no type expression was written and before the type has been resolved, so
        // getDeclaredType returns null in both cases.
        return typeExpression != null && type != null;
    }
    
    public Type getDeclaredType()
    {
        return hasDeclaredType() ? type : null;
    }
    
    public String getTypeExpression()
    {
        return typeExpression;
    }
}
