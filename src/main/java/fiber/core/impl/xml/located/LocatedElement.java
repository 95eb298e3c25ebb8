package fiber.core.impl.xml.located;

import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;

/**
 * An element that knows where its start tag ends in the source; -1 when unknown.
 */
public class LocatedElement extends DefaultElement {

    private int line = -1;
    private int column = -1;

    public LocatedElement(QName qname) {
        super(qname);
    }

    public LocatedElement(QName qname, int attributeCount) {
        super(qname, attributeCount);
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
}
