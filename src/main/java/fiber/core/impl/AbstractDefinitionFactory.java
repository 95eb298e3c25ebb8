package fiber.core.impl;

import fiber.core.api.DefinitionFactory;
import fiber.core.api.Location;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.util.TypeUtility;

/**
 * Implementation of {@link DefinitionFactory} meant to be extended by
 * local implementations of the factory. This class provides
 * convenience overloads that forward to the full factory methods
 * with default arguments.
 *
 * @see DefinitionFactoryImpl
 */

public abstract class AbstractDefinitionFactory
  implements DefinitionFactory
{
  /**
   * Factory method creating non-persistent {@link Entity} instances.
   */
  public Entity newEntity(Location location, String modelPath)
  {
    // Both entity overloads pass modelPath through as the entity name and differ only in the
    // persistent flag.
    return newEntity(location, modelPath, false);
  }
  
  /**
   * Factory method creating persistent {@link Entity} instances.
   */
  public Entity newPersistentEntity(Location location, String modelPath)
  {
    return newEntity(location, modelPath, true);
  }
  
  /**
   * Factory method creating {@link DataProperty} instances.
   */
  public DataProperty newDataProperty(
    Location location, String name, String typeExpr
  ) {
    // Defaults: no mapping expression or cardinality, optional, mutable, not unique, length 0, no
    // style and no default value.
    return newDataProperty(
      location, name, typeExpr, null, null, true, true, false, 0, null, null
    );
  }

  /**
   * Factory method creating {@link DerivedProperty} instances.
   */
  public DerivedProperty newDerivedProperty(
    Location location, String name, String typeExpr, String valueExpr
  ) {
    return newDerivedProperty(location, name, typeExpr, valueExpr, null);
  }
  
  /**
   * Factory method creating {@link IdProperty} instances. Numeric
   * ID properties are marked as generated.
   */
  public IdProperty newIdProperty(
    Location location, String name, String typeExpr
  ) {
    // Only numeric ID types are marked generated. Length is 0 in both branches.
    return (TypeUtility.isTypeExpressionNumeric(typeExpr)) ?
      newIdProperty(location, name, typeExpr, true, 0) :
      newIdProperty(location, name, typeExpr, false, 0);
  }

  
  /**
   * Factory method creating implicit {@link CriteriaFilter} instances
   * without an order list.
   */
  public CriteriaFilter newImplicitFilter(
    Location location, String name, String criteriaList
  ) {
    // An implicit filter always has a null order list. The public four-argument overload always
    // creates non-implicit filters.
    return newCriteriaFilter(location, name, criteriaList, null, true);
  }
  
  /**
   * Factory method creating {@link CriteriaFilter} instances.
   */
  public CriteriaFilter newCriteriaFilter(
    Location location, String name, String criteriaList, String orderList
  ) {
    return newCriteriaFilter(location, name, criteriaList, orderList, false);
  }
  
}
