/*
 * Base SAX handler for BML converters. convert opens the UTF-8 output file, and parse feeds the
 * BML through the parser once per pass while subclasses react in startElement, endElement and
 * characters and write through write. Output is buffered first; if the file does not parse as one
 * XML document, it is split at each line starting with "<?xml" and each part is parsed on its own,
 * with init before each. Helpers keep a stack of open tags for indented XML output, a character
 * buffer for element text, a switch that suppresses all writing, and the report id taken from the
 * "report" element.
 */
package com.calravio.bml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is the parent class for all the BML converters. It implements
 * common methods.
 */
public abstract class BMLConverter extends DefaultHandler {
   /**
    * Target of every write call; convert and parse swap it between the output file and a buffer,
    * and subclasses can replace it through setWriter.
    */
   private Writer m_writer;
   /**
    * Non-null only between startCharacters and stopCharacters, and characters appends only then.
    */
   private StringBuffer m_chars;
   /**
    * When set, getCharacters returns it instead of the buffer.
    */
   private String m_charsSetDirectly;
   /**
    * 1-based number of the pass in progress, set before each parse run.
    */
   private int m_pass = 1;
   /**
    * Each entry is Object[] {tag name, extra}, pushed by writeStartTag and popped by writeEndTag;
    * its size sets the indentation.
    */
   protected Stack m_tags = new Stack();

   private boolean m_stopWriting = false;

   // BML supports multiple xml documents
   private boolean m_multipleDocuments = false;
   /**
    * True only while the final part of a split file is parsed.
    */
   private boolean m_lastOne = false;
   private boolean m_firstOne = true;

   private FileCache m_fileCache;
   private String m_reportId;

   private static final Logger LOG = Logger.getLogger(BMLConverter.class
      .getName());

   /**
    * parse and parseSingleDocument catch it, so throwing it from a handler ends the current pass
    * without an error.
    */
   public class StopParsingException extends RuntimeException {
   }

   // Parse the xml multiple times
   // An xml can be parsed from different "passes" to make several different
   // outputs
   public int getNumberOfPasses() {
      return 1;
   }

   // Subclasses may return false to keep the characters as they are
   public boolean getReencodeCharacters() {
      return true;
   }

   public boolean getReencodeCharacterApos() {
      return true;
   }

   public int getPass() {
      return m_pass;
   }

   /**
    * Called by convert and again before each part of a split file; subclasses reset their own
    * state here after calling super.init.
    */
   protected void init() {
      m_stopWriting = false;
      m_tags.clear();
   }

   protected boolean isWritingStopped() {
      return m_stopWriting;
   }

   protected void stopWriting() {
      m_stopWriting = true;
   }

   protected void startWriting() {
      m_stopWriting = false;
   }

   public void convert(String a_bmlFile, String a_file) throws SAXException,
      IOException
   {
      init();

      XMLReader saxParser = IOUtils.createXMLReader();
      saxParser.setContentHandler(this);

      // The output is written as UTF-8, matching the declaration written below for xml output.
      BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
         new FileOutputStream(a_file), StandardCharsets.UTF_8));
      m_writer = bw;
      try {

         // Any output name ending in "xml" gets the declaration before any converter output.
         if (a_file.endsWith("xml")) {
            write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
         }

         // With namespace processing off, element names arrive in the qName argument, the third
         // parameter that the handlers read as name.
         saxParser.setFeature(
            "http://xml.org/sax/features/namespaces", false);
         saxParser.setFeature(
            "http://xml.org/sax/features/namespace-prefixes", false);

         parse(saxParser, a_bmlFile);
      } finally {
         IOUtils.closeQuietly(bw);
      }

   }

   protected void parse(XMLReader a_saxParser, String a_bmlFile)
      throws SAXException, IOException
   {
      // The whole-file parse writes into a buffer: if the file holds several documents, what it
      // wrote before failing is dropped and each document is written once below.
      Writer writer = m_writer;
      m_writer = new StringWriter();
      try {
         m_multipleDocuments = false;

         // Each pass reparses the whole file from the start, and getPass tells handlers which pass
         // it is.
         for (int i = 0; i < getNumberOfPasses(); i++) {
            m_pass = i + 1;
            try {
               a_saxParser.parse(a_bmlFile);
            } catch (StopParsingException e) {

            }
         }
         // The buffered text reaches the real writer only after every pass has succeeded.
         writer.write(m_writer.toString());
         m_writer = writer;
      }
      // The BML contains multiple xml documents
      catch (SAXParseException e) {
         // The real writer is restored first, so each part writes straight to the output.
         m_writer = writer;
         m_multipleDocuments = true;

         m_lastOne = false;
         m_firstOne = true;
         StringBuffer xml = new StringBuffer();

         // The file is read as UTF-8, line by line; a part starts at every line whose trimmed text
         // begins with "<?xml", so each declaration must start its own line.
         FileInputStream fis = new FileInputStream(new File(a_bmlFile));
         InputStreamReader isr = new InputStreamReader(fis, "UTF8");

         BufferedReader br = new BufferedReader(isr);
         try {
            for (String line = br.readLine(); line != null; line = br.readLine())
            {
               if (line.trim().startsWith("<?xml")) {
                  // Convert and append the previous
                  parseSingleDocument(a_saxParser, xml);
                  m_firstOne = false;

                  xml = new StringBuffer();
               }

               xml.append(line);
               xml.append("\n");
            }
            m_lastOne = true;
            // Convert and append the last one
            parseSingleDocument(a_saxParser, xml);

         } finally {
            br.close();
            isr.close();
            fis.close();
         }
      }
   }

   private void parseSingleDocument(XMLReader saxParser, StringBuffer xml)
      throws SAXException, IOException
   {
      // An empty buffer, as when the file begins with a declaration, is skipped. init runs once
      // per part, so open tags and subclass state from the previous part are dropped.
      if (xml.length() > 0) {
         init();

         for (int i = 0; i < getNumberOfPasses(); i++) {
            m_pass = i + 1;
            try {
               // A new reader is built for each pass because one parse consumes a StringReader.
               StringReader sr = new StringReader(xml.toString());

               InputSource source = new InputSource(sr);
               saxParser.parse(source);
            } catch (StopParsingException ex) {

            }
         }
      }
   }

   public boolean hasMultipleDocuments() {
      return m_multipleDocuments;
   }

   public boolean isLastDocument() {
      return m_lastOne;
   }

   public boolean isFirstDocument() {
      return m_firstOne;
   }

   public void writeStartTag(String a_tag) throws IOException {
      writeStartTag(a_tag, true);
   }

   public void writeStartTag(String a_tag, boolean a_closeTag)
      throws IOException
   {
      // While writing is stopped nothing is pushed either, so the matching writeEndTag, also
      // suppressed, keeps the stack balanced.
      if (!m_stopWriting) {
         writeSpaces();
         // Second element of each stack entry holds extra information
         m_tags.push(new Object[] { a_tag, null });
         // With a_closeTag false the tag is left as "<tag", so the caller can append attributes
         // and the closing ">".
         String s = "<" + a_tag;
         if (a_closeTag) {
            s += ">";
         }
         write(s);
      }
   }

   // Add spaces
   protected void writeSpaces() throws IOException {
      // Starts a new line and indents three spaces per open tag; writeStartTag pushes after
      // calling this, so a top-level tag gets no indent.
      String spaces = System.getProperty("line.separator");
      for (int i = 0; i < m_tags.size(); i++) {
         spaces += "   ";
      }
      write(spaces);
   }

   public String getCurrentTag() {
      if (m_tags.size() == 0) {
         // "none" stands for an empty stack, so callers can compare the result without a null
         // check.
         return "none";
      }
      return (String) ((Object[]) m_tags.peek())[0];
   }

   public Object getCurrentExtra() {
      if (m_tags.size() == 0) {
         return null;
      }

      return ((Object[]) m_tags.peek())[1];
   }

   /**
    * Needs at least one open tag; with an empty stack, elementAt(-1) throws.
    */
   public void setCurrentExtra(Object a_extra) {
      ((Object[]) m_tags.elementAt(m_tags.size() - 1))[1] = a_extra;
   }

   public void writeEndTag() throws IOException {
      // The closing tag follows the content directly, with no new line or indent.
      if (!m_stopWriting) {
         String tag = getCurrentTag();
         m_tags.pop();
         write("</" + tag + ">");
      }
   }

   public void write(String a_text) throws IOException {
      // Null text and stopped writing are both ignored.
      if (a_text != null && !m_stopWriting) {
         m_writer.write(a_text);
      }
   }

   public void writeData(String a_text) throws IOException {
      // The text is wrapped without escaping.
      write("<![CDATA[" + a_text + "]]>");
   }

   /**
    * Writes one indented element with the text as CDATA; unlike writeStartTag it pushes nothing on
    * the tag stack.
    */
   public void writeTagAndData(String a_tag, String a_text) throws IOException
   {
      writeSpaces();
      write("<" + a_tag + ">");
      writeData(a_text);
      write("</" + a_tag + ">");
   }

   /**
    * The text is written as given, so any markup characters in it go out unescaped.
    */
   public void writeTag(String a_tag, String a_text) throws IOException {
      writeSpaces();
      write("<" + a_tag + ">");
      write(a_text);
      write("</" + a_tag + ">");
   }

   @Override
   public void startElement(String not_used_1, String not_used_2, String name,
      Attributes attributes) throws SAXException
   {
      // An id longer than 15 characters keeps its 2nd and 3rd characters plus everything from the
      // 14th on: "ABCDEFGHIJKLMNOP" becomes "BCNOP". A shorter or missing id leaves the report id
      // unchanged.
      if (name.equals("report")) {
         String id = attributes.getValue("id");
         if (id == null) id = "<unknown>";
         if (id.length() > 15) {
            try {
               String reportId = id.substring(1, 3)
                  + id.substring(13, id.length());
               m_reportId = reportId;
            } catch (Exception e) {
               m_reportId = id;
            }
         }
      }
   }

   @Override
   public void endElement(String not_used_1, String not_used_2, String name)
      throws SAXException
   {
   }

   /**
    * Save the characters in a buffer to be able to use them later.
    */
   @Override
   public void characters(char[] chars, int start, int length) {
      if (m_chars != null) {
         String s = new String(chars, start, length);
         // Only a chunk that is exactly one character is re-encoded, so markup characters inside a
         // longer chunk are appended as they are; apostrophes have their own switch.
         if (getReencodeCharacters() && s.length() == 1) {
            char c = s.charAt(0);
            switch (c) {
            case '<':
               s = "&lt;";
               break;
            case '>':
               s = "&gt;";
               break;
            case '"':
               s = "&quot;";
               break;
            case '&':
               s = "&amp;";
               break;
            }
            if (c == '\'' && getReencodeCharacterApos()) {
               s = "&apos;";
            }
         }
         m_chars.append(s);
      }
   }

   public void startCharacters() {
      // Replaces any earlier buffer and drops text not yet read.
      m_chars = new StringBuffer();
   }

   public void addCharacters(String a_string) {
      // Throws NullPointerException unless startCharacters was called first.
      m_chars.append(a_string);
   }

   public boolean isCharactersStarted() {
      return m_chars != null;
   }

   // Set the characters directly instead of extracting them from the xml
   public void setCharactersDirectly(String a_value) {
      m_charsSetDirectly = a_value;
   }

   public String getCharacters() {
      if (m_charsSetDirectly != null) {
         return m_charsSetDirectly;
      } else {
         if (m_chars == null) {
            return "";
         } else {
            return m_chars.toString();
         }
      }
   }

   public void stopCharacters() {
      // Both are cleared so the next captured element starts empty.
      m_chars = null;
      m_charsSetDirectly = null;
   }

   protected void setWriter(Writer a_writer) {
      m_writer = a_writer;
   }

   protected Writer getWriter() {
      return m_writer;
   }

   public void setFileCache(FileCache fileCache) {
      m_fileCache = fileCache;
   }

   public FileCache getFileCache() {
      return m_fileCache;
   }

   /**
    * Without a cache the name is returned as given; an IOException from the cache becomes a
    * RuntimeException.
    */
   public String getLocalFileName(String a_file) {
      if (m_fileCache != null) {
         try {
            return m_fileCache.getLocalFileName(a_file);
         } catch (IOException e) {
            throw new RuntimeException(
               "Cannot get the file from the FileCache", e);
         }
      } else {
         return a_file;
      }
   }

   /**
    * Get a local file for the given name, resolved through the file cache when
    * one is set.
    */
   public File getLocalFile(String a_file) {
      return new File(getLocalFileName(a_file));
   }

   public File getLocalFileNoException(String a_file) {
      try {
         return getLocalFile(a_file);
      } catch (Exception e) {
         // On failure returns a File whose name starts with "Error: " instead of throwing, so
         // callers still get a value to show.
         return new File("Error: " + a_file);
      }
   }

   public String getReportId() {
      return m_reportId;
   }

   protected void setReportId(String id) {
      m_reportId = id;
   }

   public static String convertBML(String fileService, String[] args)
      throws Exception
   {
      // The "fileservice=..." argument goes after the caller's arguments, so the target convertBML
      // must take one more String parameter.
      String[] newArgs = new String[args.length + 1];

      for (int i = 0; i < args.length; i++) {
         newArgs[i] = args[i];
      }
      newArgs[args.length] = "fileservice=" + fileService;

      return convertAndReturnReportId(newArgs);
   }

   public static String convert(String[] args) {
      // Returns null on success and the full stack trace text on failure, for callers that want a
      // string instead of an exception.
      try {
         main(args);
         return null;
      } catch (Exception e) {
         StringWriter sw = new StringWriter();
         PrintWriter pw = new PrintWriter(sw);
         e.printStackTrace(pw);
         return sw.toString();
      }
   }

   public static void main(String[] args) throws Exception {
      convertAndReturnReportId(args);
   }

   public static String convertAndReturnReportId(String[] args)
      throws Exception
   {
      // The argument text is built only when INFO logging is enabled.
      if (LOG.isLoggable(Level.INFO)) {
         StringBuilder sb = new StringBuilder();

         for (int j = 0; j < args.length; j++) {
            sb.append("arg[" + j + "]='" + args[j].trim() + "';");
         }
         LOG.info("Method 'main' called, " + sb.toString());
      }
      try {
         // args[0] picks the converter class and the rest become String arguments, matched by
         // count: {"TXT", "in.bml", "out.txt"} calls BML2TXT.convertBML with "in.bml" and
         // "out.txt".
         String className = "com.calravio.bml.BML2" + args[0].trim();
         Class clazz = Class.forName(className);
         int size = args.length - 1;
         Class[] argumentTypes = new Class[size];
         Object[] arguments = new Object[size];

         for (int i = 0; i < size; i++) {
            argumentTypes[i] = String.class;
            arguments[i] = args[i + 1].trim();
         }
         Method convert = clazz.getMethod("convertBML", argumentTypes);
         return (String) convert.invoke(null, arguments);
      } catch (Exception e) {
         // Any failure, a missing class or method included, prints the usage text before
         // rethrowing.
         System.out
            .println("\nExample usage: java -classpath bml2pdf.jar;. com.calravio.bml.BMLConverter PDF <BML file in> <PDF file out>");
         System.out
            .println("\n    Supported conversions: HTML, BIRT, BIRTData, BIRTDesign, PDF, Rosettanet, TXT");

         // A failure inside convertBML arrives wrapped; its cause is rethrown when it is an
         // Exception, and otherwise the wrapper itself is thrown.
         if (e instanceof InvocationTargetException) {
            LOG.log(Level.SEVERE, "BMLConverter failed",
               ((InvocationTargetException) e).getCause());
            if (e.getCause() instanceof Exception) {
               throw (Exception) e.getCause();
            } else {
               throw e;
            }
         } else {
            LOG.log(Level.SEVERE, "BMLConverter failed", e);
            throw e;
         }
      }
   }
}
