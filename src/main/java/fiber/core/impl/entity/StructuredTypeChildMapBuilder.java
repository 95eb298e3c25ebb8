/*
 * Fills a structured type's property, method and filter maps by visiting each of its type children
 * in list order, and reports conflicts through the build context. build first checks that all
 * three maps start empty. For persistent entities and views it then adds a getAll implicit filter
 * before any child is visited, so a declared getAll can later replace it. Each visit method
 * decides whether the child may appear in this kind of type and stores it under its name, deriving
 * a getBy filter for some properties. Variants and inlines are flattened: their contained members
 * are sent back through this same visitor, so they land in the outer type's maps.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.DefinitionFactory;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.scope.Resolver;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.core.util.StringUtils;

/**
 * Resolves the structured type by copying type children into appropriate
 * property, method and filter maps.  Property, method and filter name
 * collisions are detected.  For persistent entities and views a synthetic
 * <code>getAll</code> implicit filter is added.
 *
 */
public class StructuredTypeChildMapBuilder implements StructuredTypeChildVisitor {

    private final StructuredType type;
    private final DefinitionFactory definitionFactory;
    private final BuildContext buildContext;
    private final Resolver resolver;


    /**
     * The resolver supplies the definition factory used to create implicit filters, and the
     * ambient type that visitSourceProperty consults.
     */
    public StructuredTypeChildMapBuilder(StructuredType type,
            Resolver resolver, BuildContext buildContext) {
        this.type = type;
        this.definitionFactory = resolver.getDefinitionFactory();
        this.buildContext = buildContext;
        this.resolver = resolver;
    }


    public void build() {
        checkStructs();
        // The getAll filter is registered before any child is visited, so visitFilter finds it
        // already present and judges a declared getAll against it.
        if (type.isPersistentEntity() || type.isView()) {
            buildImplicitGetAllFilter();
        }
        // Children are visited in declaration order; for most property kinds the first child with
        // a given name is the one kept in the map.
        for (StructuredTypeChild child : type.getTypeChildren()) {
            child.accept(this);
        }
    }

    /**
     * Only reports errors; the maps are neither cleared nor changed, and building continues after
     * this returns.
     */
    protected void checkStructs() {
    	// Defensive checks: the maps are expected to be empty before building.
    	if (!type.getPropertyMap().isEmpty()){
            buildContext.error(type.getLocation(),
                    "internal error: property map not empty when resolving entity \"{0}\"",
                    type.getName());
    	}
    	if (!type.getMethodMap().isEmpty()) {
            buildContext.error(type.getLocation(),
                    "internal error: method map not empty when resolving entity \"{0}\"",
                    type.getName());
    	}
    	if (!type.getFilterMap().isEmpty()){
    		buildContext.error(type.getLocation(),
                    "internal error: filter map not empty when resolving entity \"{0}\"",
                    type.getName());
    	}
    }

    /**
     * Registered both as a synthetic child and in the filter map; null is passed where
     * deriveImplicitFilter passes a property name.
     */
    protected void buildImplicitGetAllFilter() {
        Filter implicitFilter = definitionFactory.newImplicitFilter(type.getLocation(), "getAll", null);
        type.getSyntheticChildList().add(implicitFilter);
        type.getFilterMap().put("getAll", implicitFilter);
    }


	@Override
	public Object visitDataProperty(DataProperty dataProperty) {
    	// The first property of a name is stored, and no error is raised for a later duplicate,
    	// which is left out of the map. Unless the duplicate is an id or version property, it is
    	// marked as not needing core resolution. Version properties must be exempt here because
    	// VersionPropertyImpl throws when asked to drop core resolution.
    	Property existingProperty = type.getPropertyMap().get(dataProperty.getName());
    	if (existingProperty == null){
    		type.getPropertyMap().put(dataProperty.getName(), dataProperty);
            // Plain data properties get a getBy filter only in persistent entities; id and source
            // properties get one in their own visit methods whatever the type.
            if (type.isPersistentEntity()) {
                deriveImplicitFilter(dataProperty);
            }
    	} else if (!dataProperty.isId() && !dataProperty.isVersion()) {
            dataProperty.setRequiresCoreResolution(false);
        }
    	return null;
	}

    /**
     * The filter name is getBy followed by StringUtils.capitalize of the property name. If any
     * filter of that name is already in the map, nothing is added, so an earlier filter of the
     * same name is kept.
     */
    protected void deriveImplicitFilter(Property dataProperty) {
        String implicitName = "getBy" + StringUtils.capitalize(dataProperty.getName());
        if (type.getFilterMap().get(implicitName) == null) {
            Filter implicitFilter = definitionFactory.newImplicitFilter(dataProperty.getLocation(), implicitName, dataProperty.getName());
            type.getSyntheticChildList().add(implicitFilter);
            type.getFilterMap().put(implicitName, implicitFilter);
        }
    }


	@Override
	public Object visitIdProperty(IdProperty idProperty) {
        // Unlike data properties, id properties are put into the map without a duplicate check, so
        // a later one of the same name overwrites the earlier entry.
        if (type instanceof VariantCase) {
            buildContext.error(idProperty.getLocation(),
                    "id properties are not allowed inside variants");
        } else {
            type.getPropertyMap().put(idProperty.getName(), idProperty);
            deriveImplicitFilter(idProperty);
        }
        return null;
	}


	@Override
	public Object visitVersionProperty(VersionProperty versionProperty) {
        if (type instanceof VariantCase) {
            buildContext.error(versionProperty.getLocation(),
                    "version properties are not allowed inside variants");
            return null;
        } else {
            // Goes through the data-property path; because isVersion is true, a duplicate version
            // property is skipped without being marked.
            return visitDataProperty(versionProperty);
        }
	}

	/**
	 * Derived properties that have the same name are not merged.
	 */
	@Override
	public Object visitDerivedProperty(DerivedProperty derivedProperty) {
		// The first property of the name stays in the map, whatever its kind. A later derived
		// property of that name is not stored, is marked as not needing core resolution, and
		// raises no error.
		Property existingProperty = type.getPropertyMap().get(derivedProperty.getName());
    	if (existingProperty == null){
    		type.getPropertyMap().put(derivedProperty.getName(), derivedProperty);
        } else {
            derivedProperty.setRequiresCoreResolution(false);
        }
    	return null;
	}

	@Override
	public Object visitConstraint(Constraint constraint) {
		// Constraints follow the derived-property rules, so they share one namespace with all
		// other properties.
		return visitDerivedProperty(constraint);
	}

	@Override
	public Object visitSourceProperty(SourceProperty sourceProperty) {
        // Accepted when either the type being built or the resolver's ambient type is a view.
        if (!type.isView() && !resolver.getAmbientType().isView()) {
            buildContext.error(sourceProperty.getLocation(),
                    "source properties are only allowed inside views");
        } else {
        	Property existingProperty = type.getPropertyMap().get(sourceProperty.getName());
        	if (existingProperty == null){
        		type.getPropertyMap().put(sourceProperty.getName(), sourceProperty);
                deriveImplicitFilter(sourceProperty);
        	} else if (!sourceProperty.isId()) {
                sourceProperty.setRequiresCoreResolution(false);
        	}
        }
        return null;
	}


	@Override
	public Object visitVariant(Variant variant) {
        // Only properties are merged: first those of each case, in case order, then those of the
        // default. Methods and filters inside cases are not visited here. A property name used in
        // two cases therefore takes the duplicate path of its visit method the second time.
        for (VariantCase variantCase : variant.getCases()) {
            // property
            for (Property property : variantCase.getPropertyMap().values()) {
                property.accept(this);
            }
        }
        
        VariantDefault variantDefault = variant.getDefault();
        if (variantDefault != null) {
            for (Property property : variantDefault.getPropertyMap().values()) {
                property.accept(this);
            }
        }
        
        return null;
	}

	@Override
	public Object visitInline(Inline inline) {
        // The checks run in order, so an inline inside a variant case is reported as a variant
        // error even if the case is also a view.
        if (type instanceof VariantCase) {
            buildContext.error(inline.getLocation(),
                    "inlines are not currently supported within variants");
        } else if (type.isView()) {
            buildContext.error(inline.getLocation(),
                    "inlines are not currently supported within views");
        } else {
            // property
            for (Property property : inline.getEntity().getPropertyMap().values()) {
                property.accept(this);
            }
            // method
            for (Method method : inline.getEntity().getMethodMap().values()) {
                method.accept(this);
            }
            // filter
            for (Filter filter : inline.getEntity().getFilterMap().values()) {
                filter.accept(this);
            }
        }
        return null;
	}

	@Override
	public Object visitSource(Source source) {
        if (type instanceof VariantCase) {
            buildContext.error(source.getLocation(),
                    "sources are not currently supported within variants");
        } else if (type.isView()) {
            // The cast assumes that a type reporting isView is a View; the first source of a name
            // is kept, and later ones are reported as errors.
            View view = (View)type;
        	Source existingSource = view.getSourceMap().get(source.getName());
        	if (existingSource != null){
                buildContext.error(source.getLocation(),
                        "source \"{0}\" is already defined in view \"{1}\"",
                        source.getName(), view.getName());

        	} else {
        		view.getSourceMap().put(source.getName(), source);
        	}
        } else {
            buildContext.error(source.getLocation(),
                    "source are only supported within views");
        }
        return null;
	}

    @Override
    public Object visitMethod(Method method) {
        if (type instanceof VariantCase) {
            buildContext.error(method.getLocation(),
                    "methods are not allowed within variants");
        } else {
            // Any second method with the same name is an error that cites the first method's
            // location, and the first method stays registered.
            Method existingMethod = type.getMethodMap().get(method.getName());
            if (existingMethod == null) {
                type.getMethodMap().put(method.getName(), method);
            } else {
                buildContext.error(method.getLocation(),
                        "method \"{0}\" already defined at location [{1}]",
                        method.getName(),
                        existingMethod.getLocation());
            }
        }
        return null;
    }

    @Override
    public Object visitFilter(Filter filter) {
        if (type instanceof VariantCase) {
            buildContext.error(filter.getLocation(),
                    "filters are not allowed within variants");
        } else {
            Filter existingFilter = type.getFilterMap().get(filter.getName());
            // An explicit filter may replace an implicit one of the same name. For example, a
            // declared getAll replaces the filter added by buildImplicitGetAllFilter. A getBy
            // filter derived earlier from a property is replaced the same way. Two explicit
            // filters with one name are an error.
            if (existingFilter == null || existingFilter.isImplicit()) {
            	type.getFilterMap().put(filter.getName(), filter);
            	// If we are overriding an implicit filter, remove it from
                // the synthetic child list.
                if (existingFilter != null) {
                	type.getSyntheticChildList().remove(existingFilter);
                }
            } else {
                buildContext.error(filter.getLocation(),
                        "filter \"{0}\" already defined at location [{1}]",
                        filter.getName(),
                        existingFilter.getLocation());
            }
        }
        return null;
    }

}
