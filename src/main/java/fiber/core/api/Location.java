/*
 * Declares a mutable source position, made of path, line and column. Its clone is narrowed to
 * return a Location and may throw CloneNotSupportedException.
 */
package fiber.core.api;

public interface Location extends Cloneable {

    public String getPath();

    public void setPath(String path);

    public int getLine();

    public void setLine(int line);

    public int getColumn();

    public void setColumn(int column);

    public Location clone() throws CloneNotSupportedException;
}
