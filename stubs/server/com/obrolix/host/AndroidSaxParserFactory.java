package com.obrolix.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host setting, not app code: Android's SAXParserFactory processes namespaces by default, so
 * handlers get element names as localName; the JVM's does not. Named by the system property
 * javax.xml.parsers.SAXParserFactory in the test and start runs, this factory gives the JVM's parser
 * Android's default.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
    private final SAXParserFactory jdkFactory = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        jdkFactory.setNamespaceAware(isNamespaceAware());
        jdkFactory.setValidating(isValidating());
        return jdkFactory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdkFactory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdkFactory.getFeature(name);
    }
}
