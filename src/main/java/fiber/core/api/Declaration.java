/*
 * Declares the staged resolution contract of a model declaration. Building structure, parsing
 * terms, typing terms and checking guards each take a resolver and a build context, return success
 * as a boolean, and have a matching query that tells whether the stage has run. unresolve undoes
 * the whole declaration.
 */
package fiber.core.api;

import fiber.core.api.scope.Resolver;

public interface Declaration {

    public boolean buildStructure(Resolver resolver, BuildContext buildContext);

    public boolean structureBuilt();

    public boolean parseTerms(Resolver resolver, BuildContext buildContext);

    public boolean termsParsed();

    public boolean typeTerms(Resolver resolver, BuildContext buildContext);

    public boolean termsTyped();

    public boolean checkGuards(Resolver resolver, BuildContext buildContext);

    public boolean guardsChecked();

    public boolean coreResolutionComplete();

    /**
     * Hands this declaration to one validator. annotationsValidated reports whether that step has
     * happened.
     */
    public boolean acceptAnnotationValidator(AnnotationValidator annotationValidator);

    public boolean annotationsValidated();

    public boolean isResolved();

    public void unresolve();

    public boolean unresolvedEquals(Declaration other);

    public boolean requiresCoreResolution();

    public Location getLocation();
}
