/*
 * Declares a named filter that can serve as a child of both entities and views. It has a
 * MethodType signature and queries for whether it is implicit, passthrough or criteria based.
 */
package fiber.core.api.entity;

import fiber.core.api.NamedDeclaration;
import fiber.core.api.type.MethodType;
import fiber.core.api.view.ViewChild;

public interface Filter extends EntityChild, ViewChild, NamedDeclaration {

    public MethodType getSignature();

    public boolean isImplicit();

    public boolean isPassthrough();

    public boolean isCriteriaBased();

    public enum Kind {

        DECLARED, IMPLICIT, ALL
    }
}
