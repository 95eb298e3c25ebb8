package fiber.core.impl.xml;

import fiber.core.api.BuildContext;
import fiber.core.impl.xml.located.LocatedElementContentHandler;
import fiber.core.impl.xml.located.LocatedElementDocumentFactory;

import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.dom4j.io.SAXContentHandler;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Wrapper around dom4j SAXReader class, making sure it uses the right document and
 * element factories, as well as caches a couple of reusable schema and parser factory
 * objects.
 */
public class ModelReader extends SAXReader {
	
	/**
	 * The path is built from this package name with "impl" changed to "api": fiber.core.impl.xml
	 * gives "/fiber/core/api/xml/fiber.xsd". Every "impl" in the name is replaced, so renaming the
	 * package changes the path.
	 */
	public static final String FIBER_SCHEMA_PATH = "/" + 
		ModelReader.class.getPackage().getName().replace("impl","api").replace('.','/') + 
		"/fiber.xsd";
	
	/**
	 * These are shared by all readers and only touched inside the static synchronized methods.
	 */
	private static Schema fiberSchema;
	private static SAXParserFactory parserFactory;
	
	/**
	 * Private constructor; instances are obtained through the static factory methods.
	 * @param xmlReader the underlying SAX reader
	 */
	private ModelReader(final XMLReader xmlReader) {
		super(xmlReader);
	}
	
	/**
	 * Turns off resolution of external entities on the given factory, where supported.
	 */
	private static void disableExternalEntities(final SAXParserFactory factory) {
		// Both features sit in one try, so if the first is rejected the second is not attempted.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser; keep its defaults
		}
	}
	
	/**
	 * Return a SAXReader without validation enabled.
	 * 
	 * @param buildContext the build context
	 * @return the reader, or null if the parser could not be created
	 */
	public static ModelReader getNonValidatingInstance(final BuildContext buildContext) {
		// Each call makes a fresh factory with no schema, so this reader does not validate and
		// shares nothing with getInstance.
		SAXParserFactory pF = SAXParserFactory.newInstance();
		disableExternalEntities(pF);
		ModelReader reader = null;
		try {
			SAXParser parser = pF.newSAXParser();
			reader = new ModelReader(parser.getXMLReader());
			reader.setDocumentFactory(LocatedElementDocumentFactory.getInstance());
		} catch (Exception e) {
			// Any failure yields null with nothing reported to buildContext, so callers must check
			// for null.
			reader = null;
		}
		return reader;
	}
	
	
	public static synchronized ModelReader getInstance(final BuildContext buildContext) {
		ModelReader instance = null;
		// The shared factory and its schema are set up on the first call, and again on each later
		// call until the schema has loaded; calls after that reuse them as they are.
		if (parserFactory == null || fiberSchema == null) {
			parserFactory = SAXParserFactory.newInstance();
			disableExternalEntities(parserFactory);
			try {
				parserFactory.setSchema(getFiberSchema(buildContext));
			} catch (UnsupportedOperationException e) {
				buildContext.warn("error setting XML Schema for parser: " + e.toString());
			}
		}
		// An error from loading the schema, or any error already counted in this context, makes
		// this method return null.
		if (buildContext.getCurrentErrorCount() == 0) { // only create a parser when no errors were reported
			try {
				SAXParser parser = parserFactory.newSAXParser();
				ModelReader reader = new ModelReader(parser.getXMLReader());
				reader.setDocumentFactory(LocatedElementDocumentFactory.getInstance());
				instance = reader;

			} catch (ParserConfigurationException e) {
				buildContext.error("error creating XML parser: {0}",e.getLocalizedMessage());
			} catch (SAXException e) {
				buildContext.error("error creating XML parser: {0}",e.getLocalizedMessage());
			}
		}
		return instance;
	}
	
	@Override
	protected SAXContentHandler createContentHandler(XMLReader reader) {
        // This replaces the content handler so elements are built by the located handler, using
        // this reader's document factory and dispatch handler.
        LocatedElementContentHandler contentHandler = new LocatedElementContentHandler(getDocumentFactory(),
        		getDispatchHandler());
        setDefaultHandler(contentHandler);
        return contentHandler;
    }
	
	public static synchronized Schema getFiberSchema(final BuildContext buildContext) {
		// On failure fiberSchema stays null, so the next call tries loading again.
		if (fiberSchema == null) {
			// This is the W3C XML Schema language namespace URI.
			SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			InputStream schemaStream = ModelReader.class.getResourceAsStream(FIBER_SCHEMA_PATH); 
			try {
				fiberSchema = factory.newSchema(new StreamSource(schemaStream));
			} catch (SAXException e) {
				buildContext.error("error loading Fiber schema \"{0}\": {1}",
						FIBER_SCHEMA_PATH,e.getLocalizedMessage());
			}
		}
		return fiberSchema;
	}
	
}
