package de.telnono.android.nav;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The SAX parser a device gives: Android's factory leaves its reader's namespace processing on
 * unless the app turns it off, so handlers get element and attribute local names. The JVM's
 * factory starts with it off. Chosen through the system property javax.xml.parsers.SAXParserFactory.
 */
public class HostSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

	public HostSaxParserFactory() {
		jvm.setNamespaceAware(true);
	}

	public static void use() {
		System.setProperty("javax.xml.parsers.SAXParserFactory", HostSaxParserFactory.class.getName());
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jvm.newSAXParser();
	}

	@Override
	public void setNamespaceAware(boolean awareness) {
		jvm.setNamespaceAware(awareness);
	}

	@Override
	public boolean isNamespaceAware() {
		return jvm.isNamespaceAware();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jvm.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jvm.getFeature(name);
	}
}
