/*
 * Groups static helpers for XML reading and stream handling. One SAX parser factory is shared by
 * all callers; the static block sets it once to skip external general entities, external parameter
 * entities and external DTD loading. createXMLReader builds a new reader from that factory on each
 * call. read copies properties from a stream into a caller's map and closes the stream through
 * closeQuietly.
 */
package com.calravio.bml;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class IOUtils {

    private static final SAXParserFactory SAX_PARSER_FACTORY;

    static {
        try {
            SAX_PARSER_FACTORY = SAXParserFactory.newInstance();
            SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAX_PARSER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // An exception thrown here makes class initialization fail, so IOUtils cannot be used
            // at all afterwards.
            throw new IllegalStateException("Exception creating SAX parser factory", e);
        } catch (SAXException e) {
            throw new IllegalStateException("Exception creating SAX parser factory", e);
        }
    }

    public static XMLReader createXMLReader() throws SAXException {
        try {
            return SAX_PARSER_FACTORY.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            // The configuration error is wrapped so callers only need to handle SAXException.
            throw new SAXException(e);
        }

    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
        }
    }

    public static void read(InputStream stream, Map<String, String> result) {
        if (stream != null) {
            try {
                Properties items = new Properties();
                // If load throws, nothing is copied and the map keeps its old content; keys
                // already in the map are overwritten by loaded ones.
                items.load(stream);
                for (String key : items.stringPropertyNames()) {
                    result.put(key, items.getProperty(key));
                }
            } catch (IOException e) {
                // ignore
            } finally {
                closeQuietly(stream);
            }
        }
    }

    private IOUtils() {
    }
}
