/*
 * Turns a BML report into fixed-width plain text by replaying its layout definitions. Each "lline"
 * element builds a RowLayout of column-positioned cells from its "field", "special" and "text"
 * children and stores it under its id; when the lline ends, its cells are sorted and their widths
 * stretched to the next column. Each later "row" element looks that layout up by its "layout"
 * attribute and collects the text of its "e" children in order. On the row's end tag the field
 * cells are filled with those values and one CRLF-terminated line is written. Fields taller than
 * one line are copied into the following llines.
 */
package com.calravio.bml;

import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * BML2TXT Converts a Business Markup Language file to a text file. The text
 * file keeps some of the layout of the original BML file.
 */
public class BML2TXT extends BMLConverter {
   /**
    * Maps lline id to its RowLayout; lline start tags fill it, row start tags read it, and init
    * empties it for each parsed document.
    */
   private Hashtable m_rowLayouts; // Rows are the annotation of the "row"
   // element
   private RowLayout m_currentRow;
   // The fields with a height higher than one are cloned on the next lines
   private Vector m_fieldsWithHeightHigherThanOne = null;

   /**
    * One printable line: cells in column order, plus the values of the current row's e elements,
    * which the cells without fixed text consume in order.
    */
   class RowLayout {
      private Vector m_cellLayouts = new Vector();
      /**
       * Values of the e elements of the row being printed; cleared after each row so the layout
       * can be reused by the next row.
       */
      private Vector m_es = new Vector();

      public RowLayout() {
      }

      public void addCell(CellLayout a_cell) {
         m_cellLayouts.addElement(a_cell);
      }

      /**
       * Orders cells by column, then widens each cell except the last so it reaches the next
       * cell's column. A one-wide cell with a border type stays one wide, so single line
       * characters keep their size. Example: a field at col 1 width 3 followed by a cell at col 10
       * ends with width 9.
       */
      public void sort() {
         Collections.sort(m_cellLayouts);
         for (int i = 1; i < m_cellLayouts.size(); i++) {
            CellLayout prevCell = (CellLayout) m_cellLayouts.elementAt(i - 1);
            int currentCol = prevCell.m_col;
            CellLayout cell = (CellLayout) m_cellLayouts.elementAt(i);
            if (prevCell.m_width != 1 || prevCell.m_borderType == -1) {
               prevCell.m_width = cell.m_col - currentCol;
            }
         }
      }

      public void addE(String a_e) {
         m_es.addElement(a_e);
      }

      public void clearEs() {
         m_es.clear();
      }

      private void writeSpaces(int n) throws IOException {
         for (int i = 0; i < n; i++) {
            write(" ");
         }
      }

      /**
       * Columns are 1-based and currentCol tracks where the next character lands; spaces pad up to
       * each cell's column, and a cell starting left of currentCol gets none. j walks m_es, so the
       * n-th cell with null text gets the n-th e value, while cells cut from "text" content carry
       * their own text.
       */
      public void writeAscii() throws IOException {
         int currentCol = 1;
         int j = 0;
         for (int i = 0; i < m_cellLayouts.size(); i++) {
            String text = null;
            CellLayout cell = (CellLayout) m_cellLayouts.elementAt(i);
            if (cell.m_text == null) {
               text = (String) m_es.elementAt(j);
               j++;
            } else {
               text = cell.m_text;
            }
            if (text == null) {
               text = "";
            }

            // add spaces
            for (; currentCol < cell.m_col; currentCol++) {
               write(" ");
            }

            if (cell.m_align == CellLayout.LEFT) {
               write(text);
               // writeSpaces writes nothing for a negative count, so text longer than the width is
               // written whole while currentCol still advances only by the width.
               writeSpaces(cell.m_width - text.length());
            } else if (cell.m_align == CellLayout.RIGHT) {
               writeSpaces(cell.m_width - text.length());
               write(text);
            } else if (cell.m_align == CellLayout.CENTERED) {
               // The extra space of an odd remainder goes to the right: width 10 and "abc" give 3
               // spaces before and 4 after.
               int half = (cell.m_width - text.length()) / 2;
               writeSpaces(half);
               write(text);
               writeSpaces(cell.m_width - text.length() - half);
            } else {
               // Any other alignment value is laid out as left aligned.
               write(text);
               writeSpaces(cell.m_width - text.length());
            }

            currentCol += cell.m_width;
         }
      }
   }

   /**
    * Position and formatting of one cell; compareTo orders cells by column so sort() can handle
    * them left to right.
    */
   class CellLayout implements Comparable, Cloneable {
      public static final int LEFT = 0;
      public static final int CENTERED = 1;
      public static final int RIGHT = 2;

      public int m_col;
      public int m_width;
      public int m_align;
      public boolean m_bold;
      /**
       * Null for field and special cells, whose text comes from the row's e values; set for cells
       * cut from text content.
       */
      public String m_text;
      public int m_borderType = -1; // -1: no border, 1: horizontal,
      // 2: vertical, 3: top left, 4: top right,
      // 5: bottom left, 6: bottom right, 7:
      // left "T" pointing right, 8:
      // right "T" pointing left, 9:
      // top "T" pointing down, 10:
      // bottom "T" pointing up, 11:
      // crosses and double lines

      public CellLayout(int col, int width, int align, boolean bold) {
         m_col = col;
         m_width = width;
         m_align = align;
         m_bold = bold;
      }

      /**
       * Builds a fixed-text cell whose width equals the text length; a blank run keeps that width,
       * so its columns are still filled by padding.
       */
      public CellLayout(int col, String text) {
         m_col = col;
         m_width = text.length();
         m_text = text;
         m_bold = false;
         m_align = LEFT;

         // Blank text is kept as an empty string
         if (text.trim().equals("")) m_text = "";
      }

      /**
       * col and width must parse as integers, or NumberFormatException reaches the catch in
       * startElement. Any align other than "Right" or "Centered", null included, becomes LEFT;
       * bold is true only for "Yes".
       */
      public CellLayout(String col, String width, String align, String bold) {
         m_col = Integer.parseInt(col);
         m_width = Integer.parseInt(width);
         if ("Right".equals(align)) {
            m_align = CellLayout.RIGHT;
         } else if ("Centered".equals(align)) {
            m_align = CellLayout.CENTERED;
         } else {
            m_align = CellLayout.LEFT;
         }
         if ("Yes".equals(bold)) {
            m_bold = true;
         } else {
            m_bold = false;
         }
      }

      public CellLayout(String col, String text) {
         this(Integer.parseInt(col), text);
      }

      @Override
      public int compareTo(Object cell) {
         // The subtraction gives the sign of the column difference; cells in the same column
         // compare equal and keep their order, since Collections.sort is stable.
         return m_col - ((CellLayout) cell).m_col;
      }

      /**
       * Shallow copy through Object.clone, allowed because the class implements Cloneable; keeps a
       * tall field's later lines apart from the cell in its first row.
       */
      public com.calravio.bml.BML2TXT.CellLayout copy()
         throws CloneNotSupportedException
      {
         return (CellLayout) clone();
      }
   }

   // Do not reencode the characters.
   @Override
   public boolean getReencodeCharacters() {
      // Keeps <, >, &, quotes and apostrophes as plain characters in collected text, because the
      // output is text, not XML.
      return false;
   }

   @Override
   protected void init() {
      // Each parsed document starts without the previous document's layouts or pending tall
      // fields, because parseSingleDocument calls init for each one.
      super.init();
      m_rowLayouts = new Hashtable();
      m_currentRow = null;
      m_fieldsWithHeightHigherThanOne = new Vector();
   }

   @Override
   public void startElement(String not_used_1, String not_used_2, String name,
      Attributes attributes) throws SAXException
   {
      try {
         // The superclass records the report id from the "report" element.
         super.startElement(not_used_1, not_used_2, name, attributes);
         if (name.equals("report")) {

         } else if (name.equals("row")) {
            String currentRowId = attributes.getValue("layout");
            // The layout must come from an lline seen earlier in the same document.
            m_currentRow = (RowLayout) m_rowLayouts.get(currentRowId);
            if (m_currentRow == null) {
               System.err
                  .println("There is no lline with this ID: "
                     + currentRowId + ". Row will not be printed.");
            }
         } else if (name.equals("e")) {
            // Starts buffering character data; endElement for "e" hands the buffer to the current
            // row.
            startCharacters();
         } else if (name.equals("pagebreak")) {
            write("\r\n");
         } else if (name.equals("emptyline")) {
            write("\r\n");
         } else if (name.equals("lline")) {
            String currentRowId = attributes.getValue("id");
            m_currentRow = new RowLayout();
            m_rowLayouts.put(currentRowId, m_currentRow);
            // Tall fields from earlier llines are added before this lline's own children. Example:
            // a field with height 3 is stored with count 2, so the next two llines receive its
            // copy, after which it is dropped.
            for (int i = 0; i < m_fieldsWithHeightHigherThanOne.size(); i++) {
               Object[] field = (Object[]) m_fieldsWithHeightHigherThanOne
                  .elementAt(i);
               CellLayout cell = (CellLayout) field[0];
               int[] height = (int[]) field[1];
               m_currentRow.addCell(cell);
               height[0]--;
               if (height[0] <= 0) {
                  m_fieldsWithHeightHigherThanOne.remove(i);
                  // Removing shifts the next entry into index i, so i steps back to avoid skipping
                  // it.
                  i--;
               }
            }
         } else if (name.equals("special") || name.equals("field")) {
            CellLayout cell = new CellLayout(attributes.getValue("col"),
               attributes.getValue("width"), attributes.getValue("align"),
               attributes.getValue("bold"));
            // Assumes an enclosing lline has set m_currentRow.
            m_currentRow.addCell(cell);
            // A missing height counts as 0, which like 1 makes no copies.
            int height = (attributes.getValue("height") == null) ? 0
               : Integer.parseInt(attributes.getValue("height"));
            if (height > 1) {
               m_fieldsWithHeightHigherThanOne
                  .addElement(new Object[] { cell.copy(),
                           new int[] { height - 1 } });
            }
         } else if (name.equals("text")) {
            addCells(Integer.parseInt(attributes.getValue("col")), attributes
               .getValue("content"));
         }
      } catch (Exception e) {
         // A failure is printed and the rest of that event is skipped, so parsing goes on with the
         // next element.
         e.printStackTrace();
      }
   }

   // Add cells based on the text
   private void addCells(int a_col, String a_text) {
      // Splits a text line into cells at line characters, so sort() stretches text runs but leaves
      // single line characters one column wide. Horizontal lines and plain characters join the
      // current run, a vertical line ends the run and starts a new one, and every other
      // box-drawing character from U+2500 to U+256C becomes its own one-column cell. Example: col
      // 5 and "ab│cd" give "ab" at col 5 with type -1 and "│cd" at col 7 with type 2.
      int borderType = -1;
      int col = a_col;
      String text = "";
      for (int i = 0; i < a_text.length(); i++) {
         char c = a_text.charAt(i);
         int width = text.length();

         if (c == '\u2500') // Horizontal lines
         {
            text += c;
            borderType = 1;
         } else if (c == '\u2502') // Vertical lines
         {
            if (width > 0) {
               addCell(col, text, borderType);
               col += width;
               text = "";
            }

            text += c;
            borderType = 2;
         } else if (c >= '\u2500' && c <= '\u256C') // Other types of lines
         {
            if (width > 0) {
               // The pending run is flushed as a horizontal-line cell; col itself is not moved, so
               // the line character is placed at col + width.
               addCell(col, text, 1);
            }

            if (c == '\u2502' || c == '\u2503' || c == '\u2506'
               || c == '\u2507' || c == '\u250A' || c == '\u250B') {
               borderType = 2;
            } else if (c <= '\u250B') {
               borderType = 1;
            } else if (c <= '\u250F') {
               borderType = 3;
            } else if (c <= '\u2513') {
               borderType = 4;
            } else if (c <= '\u2517') {
               borderType = 5;
            } else if (c <= '\u251B') {
               borderType = 6;
            } else if (c <= '\u2523') {
               borderType = 7;
            } else if (c <= '\u252B') {
               borderType = 8;
            } else if (c <= '\u2533') {
               borderType = 9;
            } else if (c <= '\u253B') {
               borderType = 10;
            } else {
               borderType = 11;
            }

            addCell(col + width, "" + c, borderType);

            col = col + width + 1;
            text = "";
         } else {
            text = text + c;
         }
      }

      // The final run keeps the border type of the last line character seen, or -1 if there was
      // none.
      if (text.length() > 0) {
         addCell(col, text, borderType);
      }
   }

   /**
    * Appends a fixed-text cell to the current layout and tags it with the border type that sort()
    * reads.
    */
   private CellLayout addCell(int a_col, String a_text, int a_borderType) {
      CellLayout cell = new CellLayout(a_col, a_text);
      m_currentRow.addCell(cell);
      cell.m_borderType = a_borderType;
      return cell;
   }

   @Override
   public void endElement(String not_used_1, String not_used_2, String name)
      throws SAXException
   {
      try {
         super.endElement(not_used_1, not_used_2, name);
         if (name.equals("report")) {

         } else if (name.equals("e")) {
            // A value is kept only while a known row is open and character capture has started.
            if (m_currentRow != null && isCharactersStarted()) {
               m_currentRow.addE(getCharacters());
               stopCharacters();
            }
         } else if (name.equals("row")) {
            if (m_currentRow != null) {
               m_currentRow.writeAscii();
               // Values are cleared after writing so the next row that uses this layout starts
               // empty.
               m_currentRow.clearEs();
               write("\r\n");
            }
         } else if (name.equals("lline")) {
            if (m_currentRow != null) {
               // Sorting when the lline ends, once all its cells and tall-field copies are
               // present, fixes column order and widths before any row prints.
               m_currentRow.sort();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Found by reflection in BMLConverter.convertAndReturnReportId when the first argument is
    * "TXT". Returns the report id recorded while parsing, which stays null when the report id has
    * 15 characters or fewer.
    */
   public static String convertBML(String a_bmlFile, String a_file) {
      try {
         BML2TXT b2t = new BML2TXT();
         b2t.convert(a_bmlFile, a_file);
         return b2t.getReportId();
      } catch (Exception e) {
         throw new RuntimeException("Cannot create the TXT file", e);
      }
   }

}
