package fiber.core.impl;

import fiber.core.api.Definition;
import fiber.core.api.Location;

/**
 * Every isXxx test answers false here, so a subclass overrides only the one matching its kind.
 */
public abstract class AbstractDefinition
  extends AbstractDeclaration
  implements Definition
{
  /**
   * Creates a new instance of AbstractDefinition for the given definition
   * location.
   */
  public AbstractDefinition(Location location)
  {
    super(location);
  }

  /**
   * @see Definition#isEntity
   */
  public boolean isEntity()
  {
    return false;
  }
  
  /**
   * @see Definition#isService
   */
  public boolean isService()
  {
    return false;
  }
  
  /**
   * @see Definition#isStyle
   */
  public boolean isStyle()
  {
    return false;
  }
  
  /**
   * @see Definition#isView
   */
  public boolean isView()
  {
    return false;
  }
  
  /**
   * @see Definition#isStructuredType
   */
  public boolean isStructuredType()
  {
    return false;
  }
  
}
