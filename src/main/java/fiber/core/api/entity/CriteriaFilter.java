/*
 * Declares a filter made of a criteria expression and an order expression, each available both as
 * a source string and as terms. It also gives the data properties and data property references
 * that the criteria and order refer to.
 */
package fiber.core.api.entity;

import fiber.core.api.term.Term;
import fiber.core.api.term.function.Invocation;
import fiber.core.api.term.ref.PropertyReference;

import java.util.Collection;

public interface CriteriaFilter extends Filter {

    public String getCriteriaExpression();

    public Term getCriteriaTerm();

    public String getOrderExpression();

    public Collection<Invocation> getOrderTerms();

    public Collection<PropertyReference> getDataPropertyReferences();

    public Collection<DataProperty> getDataPropertyRoots();

    public Collection<DataProperty> getOrderDataPropertyRoots();

    public static final String GET_ALL_NAME = "getAll";

    /**
     * Holds a prefix for filter names, unlike GET_ALL_NAME, which holds a complete name.
     */
    public static final String GET_BY_PREFIX = "getBy";
}
