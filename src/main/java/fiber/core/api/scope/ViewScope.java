package fiber.core.api.scope;

import fiber.core.api.view.Source;
import fiber.core.api.view.View;

/**
 * The scope of a view.
 */
public interface ViewScope extends TypeScope {
	/**
	 * Returns the underlying view.
	 *
	 * @return	an underlying view
	 */
	View getView();

	/**
	 * Sets the *ambient* source of the view scope.
	 *
	 * @param source the source to be used as the ambient source
	 */
	void setAmbientSource(Source source);

	/**
	 * Resets the *ambient* source of the view scope.
	 *
	 * @return the source that was removed
	 */
	Source clearAmbientSource();

	/**
	 * Enables or disables source resolution in this view scope.
	 *
	 * @param sourcesInScope whether there are currently sources in scope
	 */
	void setSourcesInScope(boolean sourcesInScope);
}
