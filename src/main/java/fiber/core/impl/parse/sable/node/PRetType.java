/*
 * Abstract node type with no members of its own, extending Node.
 */
package fiber.core.impl.parse.sable.node;

public abstract class PRetType extends Node{
}
