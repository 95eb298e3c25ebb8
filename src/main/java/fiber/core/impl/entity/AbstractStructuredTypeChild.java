/*
 * Base for every child of a structured type. It holds default answers for the kind flags, an
 * optional guard term, and a cache of derived collections. The guard accessors need terms to be
 * parsed first. The four guard collection getters need core resolution to be complete, and they
 * run a collector over the guard term, or give an empty set when there is no guard. unresolve
 * empties the cache and drops the guard along with the rest of the build state.
 */
package fiber.core.impl.entity;

import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.impl.AbstractDeclaration;
import fiber.core.impl.term.DataPropertyReferenceCollector;
import fiber.core.impl.term.DataPropertyRootCollector;
import fiber.core.impl.term.PropertyReferenceCollector;
import fiber.core.impl.term.PropertyRootCollector;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public abstract  class AbstractStructuredTypeChild extends AbstractDeclaration implements StructuredTypeChild
{
    protected Term guardTerm;
    /**
     * Keys are compared by reference, so callers must use the same key instance each time, such as
     * an interned string literal.
     */
    protected Map<Object, Object> cachedCollections;
    
    private static final String NOT_RESOLVED = "not resolved";
    
    public AbstractStructuredTypeChild(Location location)
    {
        super(location);
        cachedCollections = new IdentityHashMap<Object, Object>();
    }

    public boolean isProperty()
    {
        return false;
    }

    public boolean isVariant()
    {
        return false;
    }
    
    public boolean isMethod()
    {
        return false;
    }
    
    public boolean isFilter()
    {
        return false;
    }
    
    public boolean isInline()
    {
        return false;
    }

    public boolean isSource()
    {
        return false;
    }

    public boolean isViewChild()
    {
        return true;
    }
    
    public boolean isEntityChild()
    {
        return true;
    }
    
    public boolean isVariantCaseChild()
    {
        return false;
    }
    
    /**
     * Throws before terms are parsed, because until then a null guard cannot be told apart from
     * one not yet parsed.
     */
    public boolean hasGuard()
    {
        if (!termsParsed())
            throw new IllegalStateException("terms not yet parsed");
        return guardTerm != null;
    }
    
    public Term getGuardTerm()
    {
        if (!termsParsed())
            throw new IllegalStateException("terms not yet parsed");
        return guardTerm;
    }

    public void setGuardTerm(Term guardTerm)
    {
        this.guardTerm = guardTerm;
    }
    
    @Override
    public void unresolve()
    {
        // Resets build progress to 0 along with the guard, every cached collection and the
        // annotation validity, so all later stage checks fail until the child is rebuilt.
        cachedCollections.clear();
        guardTerm = null;
        super.unresolve();
    }

    public Collection<DataProperty> getGuardDataPropertyRoots()
    {
        if (!coreResolutionComplete())
            throw new IllegalStateException(NOT_RESOLVED);
        
        final String key = "guardDataPropertyRoots";
        Collection<DataProperty> guardDataPropertyRoots =
            (Collection<DataProperty>)cachedCollections.get(key);
    
        // When no entry is found under the key, the roots are computed from the guard. Without a
        // guard the result is the shared immutable empty set.
        if (guardDataPropertyRoots == null)
        {
            guardDataPropertyRoots =
                hasGuard() ? new DataPropertyRootCollector().collect(guardTerm) : Collections.EMPTY_SET;
        }
        return guardDataPropertyRoots;
    }

    public Collection<PropertyReference> getGuardDataPropertyReferences()
    {
        if (!coreResolutionComplete())
            throw new IllegalStateException(NOT_RESOLVED);
        
        final String key = "guardDataPropertyReferences";
        Collection<PropertyReference> guardDataPropertyReferences =
            (Collection<PropertyReference>)cachedCollections.get(key);

        // Same lookup as above, but the collector returns each data property reference in the
        // guard rather than its roots.
        if (guardDataPropertyReferences == null)
        {
            guardDataPropertyReferences =
                hasGuard() ? new DataPropertyReferenceCollector().collect(guardTerm) : Collections.EMPTY_SET;
        }
        return guardDataPropertyReferences;
    }

    public Collection<Property> getGuardPropertyRoots()
    {
        if (!coreResolutionComplete())
            throw new IllegalStateException(NOT_RESOLVED);

        final String key = "guardPropertyRoots";
        Collection<Property> guardPropertyRoots =
            (Collection<Property>)cachedCollections.get(key);

        // Roots of all properties in the guard, not only data properties.
        if (guardPropertyRoots == null)
        {
            guardPropertyRoots =
                hasGuard() ? new PropertyRootCollector().collect(guardTerm) : Collections.EMPTY_SET;
        }
        return guardPropertyRoots;
    }

    public Collection<PropertyReference> getGuardPropertyReferences()
    {
        if (!coreResolutionComplete())
            throw new IllegalStateException(NOT_RESOLVED);
        
        final String key = "guardPropertyReferences";
        Collection<PropertyReference> guardPropertyReferences =
            (Collection<PropertyReference>)cachedCollections.get(key);

        if (guardPropertyReferences == null)
        {
            // Every property reference in the guard, found by the general reference collector.
            guardPropertyReferences =
                hasGuard() ? new PropertyReferenceCollector().collect(guardTerm) : Collections.EMPTY_SET;
        }
        return guardPropertyReferences;
    }

}
