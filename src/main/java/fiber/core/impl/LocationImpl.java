/*
 * Holds a source position as a path, line and column, with value equality over all three fields
 * and a printable form; a copy is a field-by-field clone.
 */
package fiber.core.impl;

import fiber.core.api.Location;

import java.util.Objects;

/**
 * A file path with a line and column; -1 marks an unknown line or column.
 */
public class LocationImpl implements Location {

    private String path;
    private int line;
    private int column;

    public LocationImpl(String path) {
        // Both the line and the column start as unknown.
        this(path, -1, -1);
    }

    public LocationImpl(String path, int line, int column) {
        this.path = path;
        this.line = line;
        this.column = column;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    @Override
    public LocationImpl clone() {
        try {
            return (LocationImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocationImpl)) return false;
        LocationImpl other = (LocationImpl) o;
        return Objects.equals(path, other.path) && line == other.line && column == other.column;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal locations hash alike.
        return Objects.hash(path, line, column);
    }

    /**
     * "path:line:column", leaving out the unknown parts.
     */
    @Override
    public String toString() {
        // String.valueOf prints a null path as "null".
        StringBuilder s = new StringBuilder(String.valueOf(path));
        if (line >= 0) {
            s.append(':').append(line);
            if (column >= 0) s.append(':').append(column);
        }
        return s.toString();
    }
}
