/*
 * Declares a named, annotated top-level definition whose kind is given by the isEntity, isService,
 * isStyle, isView and isStructuredType queries.
 */
package fiber.core.api;

public interface Definition extends NamedDeclaration, Annotations {

    public void setName(String name);

    public boolean isEntity();

    public boolean isService();

    public boolean isStyle();

    public boolean isView();

    public boolean isStructuredType();
}
