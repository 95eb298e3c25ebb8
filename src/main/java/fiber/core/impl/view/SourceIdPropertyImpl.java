/*
 * A view source property whose isId answers true, the flag ViewImpl's id-property filter checks to
 * list it among the view's id properties; construction, typing and type fixing pass straight
 * through to SourcePropertyImpl.
 */
package fiber.core.impl.view;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;
import fiber.core.api.view.SourceIdProperty;

/**
 * Source property that is part of the identity of this view type.
 */
public class SourceIdPropertyImpl extends SourcePropertyImpl implements SourceIdProperty
{

	public SourceIdPropertyImpl(Location location, String name, String typeExpression, String sourceExpression, String styleName)
	{
		super(location, name, typeExpression, sourceExpression, styleName);
	}

	@Override
	public boolean isId()
	{
		// This constant true is what puts the property into ViewImpl.getIdProperties.
		return true;
	}

	@Override
	public boolean typeTerms(Resolver resolver, BuildContext buildContext)
	{
		return super.typeTerms(resolver, buildContext);
	}

	@Override
	protected void fixType(Resolver resolver, BuildContext buildContext)
	{
		super.fixType(resolver, buildContext);
	}
}
