package fiber.core.impl.entity;

import fiber.core.api.AnnotationValidator;
import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.Property;
import fiber.core.api.entity.StructuredTypeChildVisitor;
import fiber.core.api.scope.Resolver;
import fiber.core.api.service.Parameter;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.type.MethodType;
import fiber.core.impl.service.FunctionImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of a method.
 */
public class MethodImpl extends FunctionImpl implements Method {
  private static final String UNCHECKED = "unchecked";

  /**
   * Construct a method with the given name, argument list signature, and return type.
   * The body is omitted.
   *
   * @param location             The declaration location.
   * @param name                 The name of the function.
   * @param argumentList         The argument list signature.
   * @param returnTypeExpression The return type expression.
   */
  public MethodImpl(Location location, String name, String argumentList, String returnTypeExpression) {
    // Both of the first two constructors pass a null body to the function.
    super(location, name, argumentList, null, returnTypeExpression);
  }

  /**
   * Construct a method with the given name, argument list signature as declarations, and return type.
   * The body is omitted.
   *
   * @param location             The declaration location.
   * @param name                 The name of the function.
   * @param argumentList         The argument list signature declared as parameters.
   * @param returnTypeExpression The return type expression.
   */
  public MethodImpl(Location location, String name, List<Parameter> argumentList, String returnTypeExpression) {
    super(location, name, argumentList, null, returnTypeExpression);
  }

  /**
   * Construct a method with the given name, argument list signature, body and return type.
   *
   * @param location             The declaration location.
   * @param name                 The name of the function.
   * @param argumentList         The argument list signature.
   * @param bodyExpression       The body to be run.
   * @param returnTypeExpression The return type expression.
   */
  public MethodImpl(Location location, String name, String argumentList, String bodyExpression, String returnTypeExpression) {
    super(location, name, argumentList, bodyExpression, returnTypeExpression);
  }

  /**
   * Get the method signature.
   *
   * @return The method signature.
   */
  public MethodType getSignature() {
    // The cast assumes that the function's signature is a MethodType for a method. Any other
    // signature would throw ClassCastException.
    return (MethodType) super.getSignature();
  }

  public boolean isProperty() {
    return false;
  }

  public boolean isVariant() {
    return false;
  }

  public boolean isInline() {
    return false;
  }

  public boolean isMethod() {
    return true;
  }

  public boolean isFilter() {
    return false;
  }

  public boolean isSource() {
    return false;
  }

  /**
   * Methods are allowed in entities and views but not in variant cases.
   */
  public boolean isEntityChild() {
    return true;
  }

  public boolean isViewChild() {
    return true;
  }

  public boolean isVariantCaseChild() {
    return false;
  }

  public Object accept(StructuredTypeChildVisitor structuredTypeChildVisitor) {
    return structuredTypeChildVisitor.visitMethod(this);
  }

  public boolean hasGuard() {
    return false;
  }

  /**
   * Always null.
   *
   * @return Null
   */
  public Term getGuardTerm() {
    return null;
  }

  /**
   * Enforces a null guard; guards are only for use within a variant.
   *
   * @param guardTerm Must be null
   */
  public void setGuardTerm(Term guardTerm) {
    // The check runs only with assertions enabled. A non-null guard is never stored either way,
    // since getGuardTerm always returns null.
    assert guardTerm == null : "method within variant";
  }

  public boolean checkGuards(Resolver resolver, BuildContext buildContext) {
    // This always holds, because getGuardTerm returns null unconditionally.
    assert getGuardTerm() == null : "need to implement non-null guards for parameter defaults";

    return super.checkGuards(resolver, buildContext);
  }

  protected boolean concreteAcceptAnnotationValidator(AnnotationValidator validator) {
    return validator.visitMethod(this);
  }

  // TODO, handle methods that have parameter defaults that reference properties
  public Collection<DataProperty> getGuardDataPropertyRoots() {
    // These are immutable empty sets. Callers must not add to them.
    return Collections.emptySet();
  }

  public Collection<Property> getGuardPropertyRoots() {
    return Collections.emptySet();
  }

  public Collection<PropertyReference> getGuardDataPropertyReferences() {
    return Collections.emptySet();
  }

  public Collection<PropertyReference> getGuardPropertyReferences() {
    return Collections.emptySet();
  }

}
