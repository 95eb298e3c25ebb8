package fiber.core.api.service;

import fiber.core.api.Definition;
import fiber.core.api.entity.Entity;
import fiber.core.api.type.StructuredType;

import java.util.Collection;

/**
 * A named group of functions, each keyed by its identifier string. Scope.resolveServiceName
 * returns values of this type.
 */
public interface Service extends Definition {
	/**
	 * As an interface constant this is implicitly public, static and final, and it is inlined into
	 * the classes that read it.
	 */
	String AdobePatentID_B932 = "AdobePatentID=\"B932\"";
	/**
	 * This has the same name and value as the constant in Function. A class that implements both
	 * must qualify it with the interface name.
	 */
	String AdobePatentID_B1086 = "AdobePatentID=\"B1086\"";
	/**
	 * Adds a function to this service.
	 * 
	 * @param	f the function which should be added
	 */
	public void addFunction(Function f);
	
	/**
	 * Removes a function identified by the identifier from this service.
	 * 
	 * @param identifier the identifier of the function which should be removed
	 * @return	the function if it was present
	 */
	public Function removeFunction(String identifier);
	
	/**
	 * Gets a function in this service identified by its identifier.
	 * @param identifier the identifier of the function which should be returned
	 * @return	a function with the given identifier or null if
	 * 		no such function is present
	 */
	public Function getFunction(String identifier);
	
	/**
	 * Returns all the functions which are in this service.
	 * @return	all the functions which are in this service
	 */
	public Collection<Function> getFunctions();
	
	/**
	 * An implicit Service is one that is generated from an Entity automatically
	 *
	 * @return whether this service is generated automatically
	 */
	public boolean isImplicit();

	/**
	 * Returns a corresponding implicit entity to the given service.
	 *
	 * @return The corresponding entity
	 */
	@Deprecated
	Entity getCorrespondingEntity();

	/**
	 * Returns a StructuredType representing this service's capabilities
	 *
	 * @return the corresponding StructuredType
	 */
	public StructuredType getCorrespondingStructuredType();
}
