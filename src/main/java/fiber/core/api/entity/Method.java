/*
 * Declares a method that is a function and can be a child of both entities and views. It exposes
 * the same MethodType signature that filters use.
 */
package fiber.core.api.entity;

import fiber.core.api.service.Function;
import fiber.core.api.type.MethodType;
import fiber.core.api.view.ViewChild;

public interface Method extends Function, EntityChild, ViewChild {

    public MethodType getSignature();
}
