package fiber.core.impl.scope;

import fiber.core.api.Location;
import fiber.core.api.scope.ViewScope;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.view.Source;
import fiber.core.api.view.View;

public class ViewScopeImpl extends TypeScopeImpl implements ViewScope {

    // the current source we are focusing on
    protected Source ambientSource;

    // indicates whether or not sources are in scope
    protected boolean areSourcesInScope;

    public ViewScopeImpl(View view) {

        super(view);
        this.ambientSource = null;
        this.areSourcesInScope = false;
    }

    @Override
    public View getView() {
        return (View)this.type;
    }

    /**
     * Setting a different non-null source while one is ambient throws. Setting the same source
     * again is accepted, and null turns sources off.
     */
    public void setAmbientSource(Source source) {

        // only one distinct source may be ambient at a time
        if (source != null && this.ambientSource != null && !source.equals(this.ambientSource))
            throw new RuntimeException("you pushed more than one source in scope");

        this.ambientSource = source;
        // Sources are in scope exactly when a source is ambient. This overrides any earlier
        // setSourcesInScope call.
        this.areSourcesInScope = this.ambientSource != null;
    }

    public Source clearAmbientSource() {

        Source toReturn = this.ambientSource;
        this.ambientSource = null;
        this.areSourcesInScope = false;
        return toReturn;
    }

    /**
     * Without an ambient source this exposes sources only by name; "value" then resolves to
     * nothing here.
     */
    public void setSourcesInScope(boolean inScope) {
        this.areSourcesInScope = inScope;
    }

    // Resolves sources while they are in scope, otherwise members of the view.
    @Override
    public Term resolveValueName(TermFactory factory, Location location, String name) {

        // if we're inside an ambient source or we are explicitly told to expose sources
        if (this.areSourcesInScope) {

            Term term = null;
            // "value" denotes the ambient source itself.
            if (this.ambientSource != null && "value".equals(name)) {
                term = factory.newSourceTypeReference(location, this.ambientSource);
            }

            // try to find the source with the given name
            boolean nameReferenceToAmbientSource = this.ambientSource != null && this.ambientSource.getName().equals(name);
            // The ambient source's own name gets no source reference. This scope returns null for
            // it, and the search continues in lower scopes.
            if (term == null && !nameReferenceToAmbientSource) {

                Source source = this.getView().getSource(name);
                if (source != null)
                    term = factory.newSourceReference(location, factory.newThisReference(location, this.type), source);
            }

            // While sources are in scope, view properties and methods are not resolved here.
            return term;

        } else {

            return super.resolveValueName(factory, location, name);
        }
    }
}
