/*
 * Models one named source of a view: a type expression plus an optional index or filter
 * expression, resolved in build stages. buildStructure, parseTerms, typeTerms and checkGuards must
 * run in that order, as their asserts require. Each stage advances buildState only when no error
 * was counted between its pushErrorCount and popErrorCount. Parsing needs the resolver's ambient
 * view scope, and typing checks that single-valued sources use an index and collections use a
 * filter, both boolean, before deriving the root flag that ViewImpl reads when it validates
 * identity.
 */
package fiber.core.impl.view;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.scope.Resolver;
import fiber.core.api.scope.ViewScope;
import fiber.core.api.term.Term;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;
import fiber.core.impl.type.AbstractNamedStructuredTypeChild;

/**
 * Default implementation of {@link fiber.core.api.view.Source}
 */
public class SourceImpl extends AbstractNamedStructuredTypeChild implements Source
{
	private final String typeExpression;
	private Type type;
	private final String indexExpression;
	private Term indexTerm;
	private final String filterExpression;
	private Term filterTerm;
	/**
	 * True only for a single-valued source with no index term; it stays false until typing
	 * succeeds, because fixIsRoot runs only when no error was counted.
	 */
	private boolean root;

	/**
	 * Leaves both optional expressions null, so parseTerms parses nothing and typing only resolves
	 * the type.
	 */
	public SourceImpl(Location location, String name, String typeExpression)
	{
		super(location, name);
		this.typeExpression = typeExpression;
		this.indexExpression = null;
		this.filterExpression = null;
	}

	public SourceImpl(Location location, String name, String typeExpression, String indexExpression, String filterExpression)
	{
		super(location, name);
		this.typeExpression = typeExpression;
		this.indexExpression = indexExpression;
		this.filterExpression = filterExpression;
	}

	@Override
	public boolean isEntityChild()
	{
		return false;
	}

	@Override
	public boolean buildStructure(Resolver resolver, BuildContext buildContext)
	{
		unresolve();

		// No structural work is needed; the push/pop pair follows the same pattern as the later
		// stages, and buildState becomes structured only when pop reports zero errors.
		buildContext.pushErrorCount();
		// nothing to do here
		if (buildContext.popErrorCount() == 0)
			buildState = BUILD_STATE_STRUCTURED;
		return structureBuilt();
	}

	@Override
	public boolean parseTerms(Resolver resolver, BuildContext buildContext)
	{
		assert structureBuilt();

		buildContext.pushErrorCount();

		// parsing terms requires the view scope in order to resolve sources
		ViewScope viewScope = resolver.getAmbientViewScope();
		// Without a view scope an error is reported, buildState stays below parsed and termsParsed
		// returns false.
		if (viewScope == null)
			buildContext.error(location, "Source \"{0}\" cannot be resolved outside the context of a view.", name);
		else
		{
			// This source is the scope's ambient source only for the two parse calls and is
			// cleared right after them.
			viewScope.setAmbientSource(this);

			// Each given expression is parsed. When both are given, typing reports the one that
			// does not suit the source type.
			if (indexExpression != null)
				indexTerm = resolver.parseTerm(indexExpression, location, buildContext);
			if (filterExpression != null)
				filterTerm = resolver.parseTerm(filterExpression, location, buildContext);
			
			viewScope.clearAmbientSource();
		}

		if (buildContext.popErrorCount() == 0)
			buildState = BUILD_STATE_PARSED;
		return termsParsed();
	}

	@Override
	public boolean typeTerms(Resolver resolver, BuildContext buildContext)
	{
		assert termsParsed();

		buildContext.pushErrorCount();
		fixType(resolver, buildContext);
		if (buildContext.popErrorCount() == 0)
			buildState = BUILD_STATE_TYPED;
		return termsTyped();
	}

	protected void fixType(Resolver resolver, BuildContext buildContext)
	{
		type = resolver.resolveTypeExpression(typeExpression, location, buildContext);
		// The index and filter checks call type.isCollectionType, so they run only when resolving
		// the type expression counted no error.
		if (buildContext.getCurrentErrorCount() == 0)
		{
			fixIndexTerm(resolver, buildContext);
			fixFilterTerm(resolver, buildContext);
		}
		// Checked again because the index and filter checks may have added errors; fixIsRoot
		// asserts a non-null type.
		if (buildContext.getCurrentErrorCount() == 0)
			fixIsRoot();
	}

	protected void fixIndexTerm(Resolver resolver, BuildContext buildContext)
	{
		if (indexTerm != null)
		{
			// This error does not stop the boolean check below, so one pass can report both a
			// misplaced index and a non-boolean term.
			if (type.isCollectionType())
				buildContext.error(location, "source \"{0}\" cannot have an index expression. Collection-valued sources must have a filter expression.", getName());

			// When calculateType returns false no boolean check is made; the term's type is read
			// only after it was calculated.
			if ( indexTerm.calculateType(resolver, buildContext) )
			{
				if (!indexTerm.getType().canCoerceTo(resolver.getBaseTypes().getBooleanType()))
					buildContext.error(location, "index expression of source \"{0}\" must be a boolean", getName());
			}
		}
	}

	protected void fixFilterTerm(Resolver resolver, BuildContext buildContext)
	{
		if (filterTerm != null)
		{
			// Mirror of the index rule: a filter belongs only to collection-typed sources, and
			// this error also does not stop the boolean check.
			if (!type.isCollectionType())
				buildContext.error(location, "source \"{0}\" cannot have a filter expression. Single-valued sources " +
						"must have an index expression.", getName());

			if ( filterTerm.calculateType(resolver, buildContext) )
			{
				if (!filterTerm.getType().canCoerceTo(resolver.getBaseTypes().getBooleanType()))
					buildContext.error(location, "filter expression of source \"{0}\" must be a boolean", getName());
			}
		}
	}

	private void fixIsRoot()
	{
		assert type != null;
		// Examples: a collection type gives false whatever the terms are; a single-valued type
		// with an index term gives false; a single-valued type with no index term gives true.
		root = true;
		if (type.isCollectionType())
			root = false;
		else if (indexTerm != null)
			root = false;
	}

	@Override
	public boolean checkGuards(Resolver resolver, BuildContext buildContext)
	{
		// The guard check gets null as its second argument; completeCoreResolution runs only when
		// the guard is satisfied, and guardsChecked reports the resulting state.
		assert termsTyped();

		// Check the guard term
		if (resolver.checkGuardSatisfaction(buildContext, null, getGuardTerm()))
			completeCoreResolution(resolver);

		return guardsChecked();
	}

	public Object accept(StructuredTypeChildVisitor visitor)
	{
		return visitor.visitSource(this);
	}

	@Override
	public boolean isSource()
	{
		return true;
	}

	@Override
	protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator)
	{
		return validator.visitSource(this);
	}


	public String getTypeExpression()
	{
		return typeExpression;
	}

	public Type getType()
	{
		return type;
	}

	public String getIndexExpression()
	{
		return indexExpression;
	}

	public String getFilterExpression()
	{
		return filterExpression;
	}

	public Term getIndexTerm()
	{
		return indexTerm;
	}

	public Term getFilterTerm()
	{
		return filterTerm;
	}

	public boolean isRoot()
	{
		return root;
	}

	@Override
	public boolean equals(Object object)
	{
		// Full equality adds build state, resolved type and both parsed terms to the declared
		// fields that unresolvedEquals compares; root is not compared.
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		return equalsHelper((SourceImpl) object, true);
	}

	public boolean unresolvedEquals(Declaration declaration)
	{
		if (this == declaration) return true;
		if (declaration == null || getClass() != declaration.getClass()) return false;
		return equalsHelper((SourceImpl) declaration, false);
	}

	/**
	 * With includeResolution false only the name, type expression, filter expression and index
	 * expression are compared, so two unbuilt sources with the same text are equal.
	 */
	protected boolean equalsHelper(SourceImpl sourceImpl, boolean includeResolution)
	{
		if (includeResolution)
		{
			if (buildState != sourceImpl.buildState) return false;
			if (type != null ? !type.equals(sourceImpl.type) : sourceImpl.type != null) return false;
			if (indexTerm != null ? !indexTerm.equals(sourceImpl.indexTerm) : sourceImpl.indexTerm != null) return false;
			if (filterTerm != null ? !filterTerm.equals(sourceImpl.filterTerm) : sourceImpl.filterTerm != null) return false;
		}

		if (name != null ? !name.equals(sourceImpl.name) : sourceImpl.name != null) return false;
		if (typeExpression != null ? !typeExpression.equals(sourceImpl.typeExpression) : sourceImpl.typeExpression != null)
			return false;
		if (filterExpression != null ? !filterExpression.equals(sourceImpl.filterExpression) : sourceImpl.filterExpression != null)
			return false;
		if (indexExpression != null ? !indexExpression.equals(sourceImpl.indexExpression) : sourceImpl.indexExpression != null)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Hashes only the four declared strings, which both equals and unresolvedEquals compare,
		// so objects equal under either method share a hash.
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (typeExpression != null ? typeExpression.hashCode() : 0);
		result = 31 * result + (indexExpression != null ? indexExpression.hashCode() : 0);
		result = 31 * result + (filterExpression != null ? filterExpression.hashCode() : 0);
		return result;
	}
}
