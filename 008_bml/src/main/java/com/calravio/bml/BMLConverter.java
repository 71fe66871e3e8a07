/*
 * Base SAX handler that converts an XML source file into a UTF-8 output file, with subclasses
 * supplying startElement and endElement and using the write helpers. convert opens the output
 * writer and, if the target path ends in "xml", writes an XML declaration. It then turns off
 * namespace processing and external entities and parses the source once per pass, with getPass
 * reporting the current pass. The write helpers share a stack of open tags, used for indentation
 * and end tags, and a flag that suppresses all output while set. Element text is collected only
 * between startCharacters and stopCharacters. main loads a class named "BML2" plus the first
 * argument by reflection and calls its static convertBML method with the remaining arguments as
 * strings.
 */
package com.calravio.bml;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class BMLConverter extends DefaultHandler {
	
	/**
	 * convert replaces this with a buffered writer for the target file, so a writer given to
	 * setWriter before convert is overwritten.
	 */
	private Writer m_writer;
	/**
	 * Non-null only between startCharacters and stopCharacters; characters appends to it only
	 * while it is non-null.
	 */
	private StringBuffer m_chars;
	/**
	 * When set, getCharacters returns this instead of the collected text; stopCharacters clears
	 * it.
	 */
	private String m_charsSetDirectly;
	/**
	 * Starts at 1; convert sets it before each parse.
	 */
	private int m_pass = 1; 
	
	// tags.peek()[0] = name of tag
	// tags.peek()[1] = extra information
	protected Stack m_tags = new Stack();
	
	/**
	 * While true, write, writeStartTag and writeEndTag do nothing, so the tag stack is not changed
	 * either.
	 */
	private boolean m_stopWriting = false;
	
	/**
	 * Number of passes.
	 * Default = 1;
	 */
	public int getNumberOfPasses()
	{
		// Overriding this makes convert parse the same source several times into the same open
		// writer.
		return 1;
	}
	
	/**
	 * During the output, special characters like <> & etc.
	 * should be reencoded.
	 */
	public boolean getReencodeCharacters()
	{
		return true;
	}
	
	/**
	 * Whether the apostrophe should be reencoded as &apos;.
	 */
	public boolean getReencodeCharacterApos()
	{
		return true;
	}
	
	/**
	 * Returns the current pass.
	 * Pass numbers start at 1
	 */
	public int getPass()
	{
		return m_pass;
	}
	
	protected void init()
	{
		m_stopWriting = false;
		m_tags.clear();
	}
	
	protected boolean isWritingStopped()
	{
		return m_stopWriting;
	}
	
	protected void stopWriting()
	{
		m_stopWriting = true;
	}
	
	protected void startWriting()
	{
		m_stopWriting = false;
	}
	
	public synchronized void convert(String sourcePath, String targetPath) throws
		SAXException, IOException
	{
		init();
		
		XMLReader xr = XMLReaderFactory
				.createXMLReader("org.apache.xerces.parsers.SAXParser");
		
		xr.setContentHandler(this);
		
		FileOutputStream fos = new FileOutputStream(targetPath);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
		m_writer = new BufferedWriter(osw);
		
		// The declaration is written before any parsing, so it leads the file.
		if (targetPath.endsWith("xml"))
			write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		
		// Namespace processing is turned off
		xr.setFeature("http://xml.org/sax/features/namespaces", false);
		xr.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
		// External entities are not resolved
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		try
		{
			// getNumberOfPasses is called again on every iteration, and neither the tag stack nor
			// the writer is reset between passes.
			for (int i=0; i<getNumberOfPasses(); i++)
			{
				m_pass = i + 1;
				parse(xr, sourcePath);
			}
		}
		finally
		{
			// Runs even when parse throws, so the output file is closed; closing the buffered
			// writer flushes pending text.
			m_writer.close();
			osw.close();
			fos.close();
		}
	}
	
	protected void parse(XMLReader xr, String sourcePath) throws SAXException, IOException
	{
		xr.parse(sourcePath);
	}
	
	public void writeStartTag(String tagName) throws IOException
	{
		writeStartTag(tagName, true);	
	}
	
	public void writeStartTag(String tagName, boolean closeTag) throws IOException
	{
		if (m_stopWriting)
			return;
		
		// Indentation is computed before the push, so it reflects the parent's depth.
		writeSpaces();
		m_tags.push(new Object[] {tagName, null});
		String tag = "<" + tagName;
		// With closeTag false, "<name" is left open so the caller can write attributes and the
		// closing ">" itself.
		if (closeTag)
			tag = tag + ">";
		write(tag);
	}
	
	protected void writeSpaces() throws IOException
	{
		// Example: with two open tags this yields a line separator followed by six spaces.
		String spaces = System.getProperty("line.separator");
		for (int i=0; i<m_tags.size(); i++)
			spaces = spaces + "   ";
		write(spaces);
	}
	
	public String getCurrentTag()
	{
		if (m_tags.size() == 0)
			return "none";
		return (String) ((Object[]) m_tags.peek())[0];
	}
	
	/**
	 * Returns the extra info of the current tag.
	 */
	public Object getCurrentExtra()
	{
		if (m_tags.size() == 0)
			return null;
		return ((Object[]) m_tags.peek())[1];
	}
	
	/**
	 * @param extra - additional info of the current level tag.
	 */
	public void setCurrentExtra(Object extra)
	{
		// With no open tag the index is -1 and elementAt throws.
		Object[] o = (Object[]) m_tags.elementAt(m_tags.size() - 1);
		o[1] = extra;
	}
	
	public void writeEndTag() throws IOException
	{
		if (m_stopWriting)
			return;
		
		String tagName = getCurrentTag();
		// No indentation is written before the end tag; with an empty stack pop throws
		// EmptyStackException.
		m_tags.pop();
		write("</" + tagName + ">");
	}
	
	public void write(String s) throws IOException
	{
		if (s != null && !m_stopWriting)
			m_writer.write(s);
	}
	
	public void writeData(String s) throws IOException
	{
		// The data is inserted as is, without escaping.
		write("<![CDATA[" + s + "]]>");
	}
	
	public void writeTagAndData(String tagName, String data) throws IOException
	{
		// Unlike writeStartTag, this does not push onto the tag stack, so depth is unchanged.
		writeSpaces();
		write("<" + tagName + ">");
		writeData(data);
		write("</" + tagName + ">");
	}
	
	public void writeTag(String tagName, String data) throws IOException
	{
		writeSpaces();
		write("<" + tagName + ">");
		write(data);
		write("</" + tagName + ">");
	}
	
	public abstract void startElement(String namespaceURI, String localName, 
			String qName, Attributes attr) throws SAXException;
	
	public abstract void endElement(String namespaceURI, String localName, 
			String qName) throws SAXException;

	public void characters(char[] ch, int start, int length)
	{
		if (m_chars != null)
		{
			String characters = new String(ch, start, length);
			// Only a chunk of exactly one character is re-encoded. A lone "&" becomes "&amp;", but
			// "a&b" delivered in one call is kept unchanged.
			if (getReencodeCharacters() && characters.length() == 1)
			{
				char c = characters.charAt(0);
				switch (c)
				{
					case '"': characters = "&quot;"; break;
					case '&': characters = "&amp;"; break;
					case '<': characters = "&lt;"; break;
					case '>': characters = "&gt;"; break;
				}
				// Handled outside the switch so that getReencodeCharacterApos can switch it off
				// separately.
				if (c == '\'' && getReencodeCharacterApos())
					characters = "&apos;";
			}
			m_chars.append(characters);
		}
	}
	
	public void startCharacters()
	{
		// Discards earlier collected text but leaves a directly set value in place.
		m_chars = new StringBuffer();
	}
	
	public boolean isCharactersStarted()
	{
		return m_chars != null;
	}
	
	public void setCharactersDirectly(String chars)
	{
		m_charsSetDirectly = chars;
	}
	
	public String getCharacters()
	{
		// A directly set value takes precedence over collected text.
		if (m_charsSetDirectly != null)
			return m_charsSetDirectly;
		
		if (m_chars == null)
			return "";
		else
			return m_chars.toString();
	}
	
	public void stopCharacters()
	{
		m_chars = null;
		m_charsSetDirectly = null;
	}
	
	/**
	 * Sets the writer whereto outputted should be streamed.
	 * 
	 * @param writer
	 */
	protected void setWriter(Writer writer)
	{
		m_writer = writer;
	}
	
	protected Writer getWriter()
	{
		return m_writer;
	}
	
	public static void main(String[] args) 
	{
		try
		{
			Class c = Class.forName("com.calravio.bml.BML2" + args[0]);
			// With three arguments, this looks up convertBML(String, String) and passes the second
			// and third arguments. invoke with a null target works only for a static method.
			Class[] parameterTypes = new Class[args.length - 1];
			Object[] parameters = new Object[args.length - 1];
			for (int i=0; i<args.length - 1; i++)
			{
				parameterTypes[i] = String.class;
				parameters[i] = args[i + 1];
			}
			Method method = c.getMethod("convertBML", parameterTypes);
			method.invoke(null, parameters);
		}
		catch (Exception e)
		{
			// Any failure, such as a missing first argument, an unknown class name or a wrong
			// argument count, ends here and prints the usage help.
			e.printStackTrace();
			System.out.println();
			System.out.println("Example usage: " +
					"java -classpath .;bml2xml.jar;xml-apis.jar;xercesImpl.jar " +
					"com.calravio.bml.BMLConverter Rosettanet <bml file in> <rosettanet file out>");
			System.out.println("");
			System.out.println("Possible conversions: " 
					+ "HTML, BIRT, BIRTData, BIRTDesign, PDF, Rosettanet, TXT");
		}
	}
}
