/*
 * Contract for declarations inside a structured type: kind tests, visitor dispatch, annotations,
 * and an optional guard term together with the properties it refers to.
 */
package fiber.core.api.type;

import fiber.core.api.Annotations;
import fiber.core.api.Declaration;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.term.Term;

import java.util.Collection;

/**
 * A child declaration of a structured type: property, variant, method, filter, inline or source.
 */
public interface StructuredTypeChild extends Declaration, Annotations {

    /**
     * Double dispatch into a StructuredTypeChildVisitor, returning the visitor's result.
     */
    public Object accept(StructuredTypeChildVisitor visitor);

    public boolean isProperty();

    public boolean isVariant();

    public boolean isMethod();

    public boolean isFilter();

    public boolean isEntityChild();

    public boolean isViewChild();

    public boolean hasGuard();

    public Term getGuardTerm();

    public void setGuardTerm(Term guardTerm);

    public Collection<Property> getGuardPropertyRoots();
}
