package fiber.core.impl;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.Annotations;
import fiber.core.api.BuildContext;
import fiber.core.api.Declaration;
import fiber.core.api.Location;
import fiber.core.api.scope.Resolver;

import java.util.Map;
import java.util.Set;

/**
 * Abstract base implementation for all {@link Declaration}
 * implementation classes. This class implements the basic lifecycle
 * operations.
 */
public abstract class AbstractDeclaration implements Declaration,Annotations
{

  /**
   * The location is fixed at construction and never replaced.
   */
  protected final Location location;
  protected int            buildState;
  /**
   * Starts true and is combined with later results by AND in acceptAnnotationValidator, so one
   * failed validation keeps it false until unresolve() sets it back to true.
   */
  protected boolean        annotationsValid = true; 
  protected Annotations    annotations;

  /**
   * The build states are ordered, and every state predicate tests with >=. Any new state must keep
   * this numeric order. Values 1 and 4 are not used by this class.
   */
  protected static final int BUILD_STATE_UNRESOLVED = 0;
  protected static final int BUILD_STATE_STRUCTURED = 2; 
  protected static final int BUILD_STATE_PARSED = 3; 
  protected static final int BUILD_STATE_TYPED = 5; 
  protected static final int BUILD_STATE_GUARDED = 6; 
  protected static final int BUILD_STATE_RESOLVED = 7;
  
  /**
   * Primary constructor for an abstract declaration.  All
   * {@link Declaration} instances follow the same basic life-cycle,
   * starting in the unresolved state.
   */
  public AbstractDeclaration(Location location)
  {
    this.location = location;
    buildState = BUILD_STATE_UNRESOLVED;
    // Each declaration owns a separate annotations helper, and all annotation methods below
    // forward to it.
    annotations = new AnnotationsImpl();
  }
  
  /**
   * @see fiber.core.api.Declaration#getLocation
   */
  public Location getLocation()
  {
    return location;
  }

  /**
   * Moves this item to built state.  Subclasses should override this
   * implementation with code that actually verifies the structural
   * internal integrity of the object before checking the resolver and
   * transitioning to built state. The {@link #completeBuildStructure}
   * method is intended to be invoked as a last step in the
   * <code>buildStructure()</code> method implementation in subclasses.
   */
  public boolean buildStructure(
    Resolver resolver, BuildContext buildContext
  )
  {
    // Calling unresolve() first lets an override of it run before the state is set to structured.
    unresolve();
    buildState = BUILD_STATE_STRUCTURED;
    return true;
  }
  
  /**
   * Pops the build context error count and moves to built state if no
   * errors were reported since the matching push.
   */
  protected boolean completeBuildStructure(BuildContext buildContext)
  {
    // This must pair with an earlier pushErrorCount(); otherwise the stack in BuildContextImpl is
    // empty and popping throws. If any error was reported since the push, the state is left as it
    // was. Example: push, two errors, pop returns 2, and the state does not change.
    if (buildContext.popErrorCount() == 0)
      buildState = BUILD_STATE_STRUCTURED;
    return structureBuilt();
  }
  /**
   * @see fiber.core.api.Declaration#structureBuilt
   */
  public boolean structureBuilt()
  {
    return buildState >= BUILD_STATE_STRUCTURED;
  }
  
  /**
   * @see fiber.core.api.Declaration#parseTerms
   */
  public boolean parseTerms(
    Resolver resolver, BuildContext buildContext
  )
  {
    // These phase asserts only run with assertions enabled. Without them, the phases can run out
    // of order without any notice.
    assert structureBuilt();
    buildState = BUILD_STATE_PARSED;
    return true;
  }
  
  /**
   * @see fiber.core.api.Declaration#termsParsed
   */
  public boolean termsParsed()
  {
    return buildState >= BUILD_STATE_PARSED;
  }
  
  /**
   * @see fiber.core.api.Declaration#typeTerms
   */
  public boolean typeTerms(
    Resolver resolver, BuildContext buildContext
  ) {
    assert termsParsed();
    buildState = BUILD_STATE_TYPED;
    return true;
  }
  
  /**
   * @see {@link fiber.core.api.Declaration#termsTyped}
   */
  public boolean termsTyped()
  {
    return buildState >= BUILD_STATE_TYPED;
  }
  
  /**
   * Asserts that terms have been typed and then invokes
   * {@link #completeCoreResolution}.
   */
  public boolean checkGuards(Resolver resolver, BuildContext buildContext)
  {
    // The build context is not used here; only the resolver's model decides the next state.
    assert termsTyped();
    completeCoreResolution(resolver);
    return true;
  }

  /**
   * Moves this declaration to the guarded state if any
   * {@link AnnotationValidator} implementors have been registered
   * with the model, otherwise directly to the fully resolved state.
   */
  protected void completeCoreResolution(Resolver resolver)
  {
    // A model with no registered validators sends the declaration straight to resolved, skipping
    // the guarded state.
    buildState = (resolver.getModel().getAnnotationValidators().size() > 0) ?
      BUILD_STATE_GUARDED : BUILD_STATE_RESOLVED;
  }

  /**
   * @see {@link fiber.core.api.Declaration#guardsChecked}
   */
  public boolean guardsChecked()
  {
    return buildState >= BUILD_STATE_GUARDED;
  }

  /**
   * @see {@link fiber.core.api.Declaration#coreResolutionComplete}
   */
  public boolean coreResolutionComplete()
  {
    // Uses the same threshold as guardsChecked, so both report true from the guarded state on.
    return buildState >= BUILD_STATE_GUARDED;
  }
  
  /**
   * Lets the given validator visit this declaration through
   * {@link #concreteAcceptAnnotationValidator} and moves to resolved
   * state if all annotations so far are valid, otherwise back to the
   * guarded state. A <code>null</code> validator counts as success.
   *
   * @see #concreteAcceptAnnotationValidator
   */
  public boolean acceptAnnotationValidator(AnnotationValidator validator)
  {
    // A declaration whose requiresCoreResolution() is false may be validated before core
    // resolution.
    assert (! requiresCoreResolution()) || coreResolutionComplete();
    boolean success = true;
    if (validator != null)
      success = concreteAcceptAnnotationValidator(validator);
    // A null validator counts as success, but a failure from an earlier validator still keeps the
    // state at guarded.
    annotationsValid = annotationsValid && success;
    buildState = (annotationsValid) ?
      BUILD_STATE_RESOLVED : BUILD_STATE_GUARDED;
    // Returns only this call's result, which can be true even when the state stays guarded after
    // an earlier failure.
    return success;
  }

  /**
   * Invokes the {@link AnnotationValidator} visit method appropriate
   * to the concrete declaration and returns its result.
   */
  abstract protected boolean concreteAcceptAnnotationValidator(
    AnnotationValidator validator
  );
  
  /**
   * Indicates whether annotations have been validated, that is,
   * whether this declaration has reached the resolved state.
   */
  public boolean annotationsValidated()
  {
    // Same test as isResolved.
    return buildState >= BUILD_STATE_RESOLVED;
  }
  
  /**
   * @see {@link fiber.core.api.Declaration#isResolved}
   */
  public boolean isResolved()
  {
    return buildState >= BUILD_STATE_RESOLVED;
  }
  /**
   * @see {@link fiber.core.api.Declaration#unresolve}
   */
  public void unresolve()
  {
    buildState = BUILD_STATE_UNRESOLVED;
    annotationsValid = true;
  }

  /**
   * @see {@link fiber.core.api.Declaration#requiresCoreResolution}
   */
  public boolean requiresCoreResolution()
  {
    // Subclasses can return false to relax the assertion in acceptAnnotationValidator.
    return true;
  }

  /**
   * Sets an annotation item value. This method forwards to the
   * {@link Annotations#setAnnotationItem} method of an underlying
   * internal helper object, and then invokes the {@link
   * #annotationsChanged} method.
   *
   * @see {@link Annotations#setAnnotationItem}
   * @see #annotationsChanged
   */
  public void setAnnotationItem(
    String groupName, String itemName, String itemValue
  ) {
    annotations.setAnnotationItem(groupName, itemName, itemValue);
    // Called even when the new value equals the old one.
    annotationsChanged();
  }
  
  /**
   * Gets an annotation item value. This method forwards to the
   * {@link Annotations#getAnnotationItem} method of an underlying
   * internal helper object.
   *
   * @see {@link Annotations#getAnnotationItem}
   */
  public String getAnnotationItem(String groupName, String itemName)
  {
    return annotations.getAnnotationItem(groupName, itemName);
  }
  
  /**
   * Removes an annotation item value. This method forwards to the
   * {@link Annotations#removeAnnotationItem} of an underlying
   * internal helper object and, if that method returns a non-null
   * value, to the {@link #annotationsChanged} method.
   *
   * @see {@link Annotations#removeAnnotationItem}
   * @see #annotationsChanged
   */
  public String removeAnnotationItem(String groupName, String itemName)
  {
    String item = annotations.removeAnnotationItem(groupName, itemName);
    // Removing an absent item returns null and leaves the build state alone.
    if (item != null)
      annotationsChanged();
    return item;
  }
  
  /**
   * Gets an annotation item group value. This method forwards to the
   * {@link Annotations#getAnnotationGroup} of an underlying
   * internal helper object.
   *
   * @see {@link Annotations#getAnnotationGroup}
   */
  public Map<String,String>
  getAnnotationGroup(String groupName)
  {
    return annotations.getAnnotationGroup(groupName);
  }
  
  /**
   * Sets an annotation item group. This method forwards to the
   * {@link Annotations#setAnnotationGroup} of an underlying
   * internal helper object and then invokes the {@link
   * #annotationsChanged} method.
   *
   * @see {@link Annotations#setAnnotationGroup}
   * @see #annotationsChanged
   */
  public void setAnnotationGroup(
    String groupName, Map<String,String> map
  ) {
    annotations.setAnnotationGroup(groupName, map);
    annotationsChanged();
  }
  
  /**
   * Removes an annotation item group value.  This method forwards to
   * the {@link Annotations#removeAnnotationGroup} of an underlying
   * internal helper object and, if that method returns a non-null
   * value, to the {@link #annotationsChanged} method.
   *
   * @see {@link Annotations#removeAnnotationGroup}
   * @see #annotationsChanged
   */
  public
  Map<String,String> removeAnnotationGroup(String groupName)
  {
    Map<String,String> group = annotations.removeAnnotationGroup(groupName);
    if (group != null)
      annotationsChanged();
    return group;
  }
  
  /**
   * Gets the map of annotation item groups. This method forwards to
   * the {@link Annotations#getAnnotationGroups} of an underlying
   * internal helper object.
   *
   * @see {@link Annotations#getAnnotationGroups}
   */
  public
  Map<String,Map<String,String>> getAnnotationGroups()
  {
    return annotations.getAnnotationGroups();
  }
  
  /**
   * Gets the set of annotation group names. This method forwards to
   * the {@link Annotations#getAnnotationGroupNames} of an underlying
   * internal helper object.
   *
   * @see {@link Annotations#getAnnotationGroupNames}
   */
  public Set<String> getAnnotationGroupNames()
  {
    return annotations.getAnnotationGroupNames();
  }

  /**
   * Forces revalidation of the current {@link Declaration} when its
   * annotations change: if annotation resolution is required and the
   * declaration is resolved, it is moved back to the guarded state.
   */
  protected void annotationsChanged()
  {
    // Only a resolved declaration is demoted to guarded. Declarations in earlier states keep their
    // state.
    if (annotations.requiresAnnotationResolution() && isResolved())
      buildState = BUILD_STATE_GUARDED;
  }

  /**
   * Indicates if annotation changes require the declaration to be
   * revalidated.
   *
   * @see #setRequiresAnnotationResolution
   */
  public boolean requiresAnnotationResolution()
  {
    return annotations.requiresAnnotationResolution();
  }

  /**
   * Modifies annotation resolver indicator.
   *
   * @see #requiresAnnotationResolution
   */
  public void setRequiresAnnotationResolution(boolean req)
  {
    annotations.setRequiresAnnotationResolution(req);
  }
  
}
