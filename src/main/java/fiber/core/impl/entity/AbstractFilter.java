/*
 * Supplies the shared behaviour of filter children of a structured type: each one reports itself
 * as a filter that is not implicit, passthrough or criteria based, and sends visitors to
 * visitFilter. Subclasses must set the method signature before typeTerms runs. unresolve drops the
 * signature, and getSignature refuses to return it until core resolution is complete.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.MethodType;
import fiber.core.impl.type.AbstractNamedStructuredTypeChild;
import fiber.core.impl.type.CollectionTypeImpl;

public abstract  class AbstractFilter extends AbstractNamedStructuredTypeChild implements Filter
{
    protected MethodType signature;
 
    public AbstractFilter(Location location, String name)
    {
        super(location, name);
    }

    public boolean isFilter()
    {
        return true;
    }

    public boolean isImplicit()
    {
        return false;
    }
    
    @Override
    public void unresolve()
    {
        super.unresolve();
        signature = null;
    }
    
    public boolean isPassthrough()
    {
        return false;
    }
    
    public boolean isCriteriaBased()
    {
        return false;
    }
    
    public Object accept(StructuredTypeChildVisitor structuredTypeChildVisitor)
    {
        return structuredTypeChildVisitor.visitFilter(this);
    }
    
    /**
     * Precondition: signature is already set. Its return type becomes a collection whose element
     * type is the resolver's ambient type. This method always reports success.
     */
    public boolean typeTerms(Resolver resolver, BuildContext buildContext)
    {
       assert(signature != null);
       signature.setReturnType(new CollectionTypeImpl(resolver.getAmbientType()));
       return true;
    }
    
    public boolean checkGuards(Resolver resolver, BuildContext buildContext)
    {
        return super.checkGuards(resolver, buildContext);
    }
    
    /**
     * Throws rather than returning a signature that may be stale, because unresolve sets the field
     * to null.
     */
    public MethodType getSignature()
    {
        if (!coreResolutionComplete())
            throw new IllegalStateException("filter signature not resolved.");
        return signature;
    }
}
