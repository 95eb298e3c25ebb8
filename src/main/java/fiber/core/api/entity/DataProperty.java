/*
 * Declares a stored property with flags for id, version, generation, mutability, uniqueness and
 * optionality. It also has a length, an optional default value and, for associations, a
 * cardinality plus a mapped-by link.
 */
package fiber.core.api.entity;

import fiber.core.api.term.Term;

import java.util.List;

public interface DataProperty extends Property {

    public boolean isId();

    public boolean isVersion();

    public DataProperty getMappedByProperty();

    public List<DataProperty> getMappingProperties();

    public String getMappedByExpression();

    public boolean isGenerated();

    public boolean isMutable();

    public boolean isUnique();

    public boolean isOptional();

    public int getLength();

    public boolean hasDefaultValue();

    public String getDefaultValue();

    public Term getDefaultValueTerm();

    public AssociationCardinality getAssociationCardinality();

    public AssociationCardinality getCardinalityExpression();

    public enum AssociationCardinality {

        ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY;

        @Override
        public String toString() {
            // Lower-cases the constant name and turns underscores into hyphens, so MANY_TO_ONE
            // prints as many-to-one.
            return super.toString().toLowerCase().replace('_', '-');
        }
    }
}
