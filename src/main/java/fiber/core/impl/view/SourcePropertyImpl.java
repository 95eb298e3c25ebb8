/*
 * Models a view property whose value comes from a source expression, optionally with a declared
 * type. parseTerms parses that expression inside the ambient view scope with sources switched into
 * scope, then parses style terms. typeTerms then types it through fixType, which either checks the
 * term against the declared type and wraps it with asType, or infers the property type from the
 * term. Build state 4 serves as an in-progress marker to catch self-dependent types, and three
 * equality methods compare everything, declarations only, or resolution without terms and styles.
 */
package fiber.core.impl.view;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.scope.Resolver;
import fiber.core.api.scope.ViewScope;
import fiber.core.api.term.Term;
import fiber.core.api.view.SourceProperty;
import fiber.core.impl.entity.AbstractProperty;
import fiber.core.impl.term.TermDumper;

/**
 * Default implementation of {@link fiber.core.api.view.SourceProperty}
 */
public class SourcePropertyImpl extends AbstractProperty implements SourceProperty
{
    protected final String sourceExpression;
    /**
     * Set by parseTerms; after a successful coercion check fixType replaces it with the term
     * converted to the declared type, and setSourceTerm can also replace it.
     */
    protected Term sourceTerm;

    public SourcePropertyImpl(Location location, String name, String typeExpression, String sourceExpression, String styleName)
    {
        super(location, name, typeExpression, styleName);
        this.sourceExpression = sourceExpression;
    }

    @Override
    public boolean isSource()
    {
        return true;
    }

    @Override
    public boolean isEntityChild()
    {
        return false;
    }

    public boolean isId()
    {
        return false;
    }

    @Override
    protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator)
    {
        return validator.visitSourceProperty(this);
    }

    public String getSourceExpression()
    {
        return sourceExpression;
    }

    public Term getSourceTerm()
    {
        return sourceTerm;
    }

    public void setSourceTerm(Term sourceTerm)
    {
        this.sourceTerm = sourceTerm;
    }

    @Override
    public boolean parseTerms(Resolver resolver, BuildContext buildContext)
    {
        assert structureBuilt();

        buildContext.pushErrorCount();

        // parsing terms requires the view scope in order to resolve sources
        ViewScope viewScope = resolver.getAmbientViewScope();
        if (viewScope == null)
            buildContext.error(location, "Source property \"{0}\" cannot be resolved outside of the context of a view.", name);
        else
        {
            // Sources are in scope only while the source expression is parsed; the style terms
            // below are parsed after the flag is reset.
            viewScope.setSourcesInScope(true);
            sourceTerm = resolver.parseTerm(sourceExpression, location, buildContext);
            viewScope.setSourcesInScope(false);
            
            parseStyleTerms(resolver, buildContext);
        }

        if (buildContext.popErrorCount() == 0)
            buildState = BUILD_STATE_PARSED;
        return termsParsed();
    }

    @Override
    public boolean typeTerms(Resolver resolver, BuildContext buildContext)
    {
        // state 4 marks typing in progress, so re-entry means a self-dependent type
        if (buildState == 4)
        {
            // Trace of a self-dependent type: the outer call sets state 4, typing the source term
            // leads back here, and this call reports the error and returns false. The outer call
            // then sees a nonzero error count and falls back to parsed.
            buildContext.error(location, "source property \"{0}\" has ambiguous implicit type (self-dependent)", getName());
        }
        else if (!termsTyped())
        {
            assert termsParsed();

            buildContext.pushErrorCount();

            buildState = 4;
            fixType(resolver, buildContext);
            // On errors the state falls back to parsed, which removes the marker so a later
            // attempt is not taken for re-entry.
            if (buildContext.popErrorCount() == 0)
                buildState = BUILD_STATE_TYPED;
            else
                buildState = BUILD_STATE_PARSED;
        }
        // An already typed property skips both branches and returns true at once, so repeated
        // calls do no work.
        return termsTyped();
    }

    protected void fixType(Resolver resolver, BuildContext buildContext)
    {
        // The inner count isolates errors from resolving the declared type; the source term is
        // typed only if that resolution counted none.
        buildContext.pushErrorCount();
        
        if (typeExpression != null)
        {
            type = resolver.resolveTypeExpression(typeExpression, location, buildContext);
        }

        // type the source term and calculate the property type if not expressly defined
        if (buildContext.popErrorCount() == 0 && sourceTerm.calculateType(resolver, buildContext))
        {
            // With no declared type, a variable term type cannot fix the property type and is
            // reported as an error; any other term type becomes the property type.
            if (typeExpression != null)
            {
                // Example: if the term's type cannot coerce to the declared type, an error is
                // reported; otherwise the term is replaced by its asType conversion so it carries
                // the declared type. A null resolved type takes neither branch.
                if (type != null && !sourceTerm.getType().canCoerceTo(type))
                {
                    buildContext.error(location, "type \"{0}\" of source expression \"{1}\" is incompatible with declared type \"{2}\"",
                            sourceTerm.getType().getExpression(), TermDumper.dump(sourceTerm), type.getExpression());
                }
                else if (type != null)
                    sourceTerm = sourceTerm.asType(type);
            }
            else if (sourceTerm.getType().isVariable())
                buildContext.error(location, "type of source expression \"{0}\" is ambiguous without explicit type declaration", TermDumper.dump(sourceTerm));
            else
                type = sourceTerm.getType();

            // Uses getErrorCount rather than the current count; void and any subtype of it are
            // rejected as property types.
            if (buildContext.getErrorCount() == 0)
            {
                if (type.isSubtypeOf(resolver.getBaseTypes().getVoidType()))
                    buildContext.error(location, type.getExpression() + " is not a valid property type");
            }
        }
    }

    public Object accept(StructuredTypeChildVisitor visitor)
    {
        return visitor.visitSourceProperty(this);
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        return equalsHelper((SourcePropertyImpl) object, true, true);
    }

    public boolean unresolvedEquals(Declaration declaration)
    {
        if (this == declaration) return true;
        if (declaration == null || getClass() != declaration.getClass()) return false;
        return equalsHelper((SourcePropertyImpl) declaration, false, true);
    }

    /**
     * Compares build state and type but skips the guard and source terms, the source expression
     * and styles.
     */
    public boolean equalsModuloTermsAndStyles(Property property)
    {
        if (this == property) return true;
        if (property == null || getClass() != property.getClass()) return false;
        return equalsHelper((SourcePropertyImpl) property, true, false);
    }

    protected boolean equalsHelper(SourcePropertyImpl sourcePropertyImpl, boolean includeResolution, boolean includeTerms)
    {
        if (includeResolution)
        {
            if (buildState != sourcePropertyImpl.buildState) return false;
            if (type != null ? !type.equals(sourcePropertyImpl.type) : sourcePropertyImpl.type != null) return false;

            if (includeTerms)
            {
                if (guardTerm != null ? !guardTerm.equals(sourcePropertyImpl.guardTerm) : sourcePropertyImpl.guardTerm != null)
                    return false;
                if (sourceTerm != null ? !sourceTerm.equals(sourcePropertyImpl.sourceTerm) : sourcePropertyImpl.sourceTerm != null)
                    return false;
            }
        }

        // Name and sourceExpression are dereferenced without null checks here and in hashCode, so
        // both are expected to be non-null.
        if (!name.equals(sourcePropertyImpl.name)) return false;
        if (typeExpression != null ? !typeExpression.equals(sourcePropertyImpl.typeExpression) : sourcePropertyImpl.typeExpression != null)
            return false;

        if (includeTerms && !sourceExpression.equals(sourcePropertyImpl.sourceExpression)) return false;
        if (includeTerms && !areStylesEqual(sourcePropertyImpl)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Multiplier 29 combines name, type expression, source expression and style name.
        int result = name.hashCode();
        result = 29 * result + (typeExpression != null ? typeExpression.hashCode() : 0);
        result = 29 * result + sourceExpression.hashCode();
        result = 29 * result + (styleName != null ? styleName.hashCode() : 0);
        return result;
    }
}
