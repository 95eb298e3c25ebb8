package fiber.core.impl.xml.located;

import org.dom4j.DocumentFactory;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXContentHandler;
import org.xml.sax.Locator;

/**
 * Content handler that stamps each {@link LocatedElement} with the parser position at the end of
 * its start tag. It serves as the reader's default element handler to be told of each new element.
 */
public class LocatedElementContentHandler extends SAXContentHandler implements ElementHandler {

    private Locator locator;

    public LocatedElementContentHandler(DocumentFactory documentFactory, ElementHandler elementHandler) {
        super(documentFactory, elementHandler);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
        super.setDocumentLocator(locator);
    }

    public void onStart(ElementPath elementPath) {
        if (locator != null && elementPath.getCurrent() instanceof LocatedElement) {
            LocatedElement element = (LocatedElement) elementPath.getCurrent();
            element.setLine(locator.getLineNumber());
            element.setColumn(locator.getColumnNumber());
        }
    }

    /**
     * Keeps the element in the tree.
     */
    public void onEnd(ElementPath elementPath) {
    }
}
