/*
 * Makes dom4j build LocatedElement nodes, so the content handler can stamp each one with a line
 * and column. Only the single-argument createElement is overridden, and one shared instance is
 * exposed.
 */
package fiber.core.impl.xml.located;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Document factory whose elements are {@link LocatedElement}s.
 */
public class LocatedElementDocumentFactory extends DocumentFactory {

    private static final LocatedElementDocumentFactory INSTANCE = new LocatedElementDocumentFactory();

    public static LocatedElementDocumentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Element createElement(QName qname) {
        return new LocatedElement(qname);
    }
}
