/*
 * Renders a BML file as fixed-width plain text through SAX callbacks, using BMLConverter's
 * convert, write and character collection. Each lline start tag builds a RowLayout of cells stored
 * by line id. field and special give cells filled from row data, text gives fixed cells cut at
 * box-drawing characters, and fields taller than one line are copied into the following lines. At
 * the end of lline the cells are sorted by column and widened to reach the next cell. Each row
 * looks up its layout, collects its e values, and at its end writes them into the cells padded
 * with spaces, followed by CRLF; pagebreak and emptyline each write a bare CRLF. An exception in a
 * callback is printed and parsing continues.
 */
package com.calravio.bml;

import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BML2TXT extends BMLConverter {

  private Hashtable m_rowLayouts;
  private RowLayout m_currentRow;
  /**
   * Entries are {cell copy, int[1] remaining lines}. The one-element array lets the count be
   * decremented in place.
   */
  private Vector m_fieldsWithHeightHigherThanOne = null;

  /**
   * Overriding protected member to tell super class that no characters should be re-encoded and converted to entity-references eg. &#176; instead of °. This is
   * important since the characters that are not part of ascii table are characters from the box-drawing characters range and are used to draw the table.
   */
  public boolean getReencodeCharacters() {
    return false;
  }

  protected void init() {
    super.init();
    m_rowLayouts = new Hashtable();
    m_currentRow = null;
    m_fieldsWithHeightHigherThanOne = new Vector();
  }

  public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
    try {
      if (name.equals("report")) {
      } else if (name.equals("row")) {
        String layout = attributes.getValue("layout");
        m_currentRow = (RowLayout) m_rowLayouts.get(layout);
        if (m_currentRow == null) {
          // m_currentRow stays null, so the e values and the end of this row are ignored.
          System.err.println("There is no lline with this ID: " + layout + ". Row will not be printed.");
        }
      } else if (name.equals("e")) {
        startCharacters();
      } else if (name.equals("pagebreak")) {
        write("\r\n");
      } else if (name.equals("emptyline")) {
        write("\r\n");
      } else if (name.equals("lline")) {
        String layoutId = attributes.getValue("id");
        m_currentRow = new RowLayout();
        m_rowLayouts.put(layoutId, m_currentRow);
        // carry over fields spanning more than one line
        for (int i = 0; i < m_fieldsWithHeightHigherThanOne.size(); i++) {
          Object[] arr = (Object[]) m_fieldsWithHeightHigherThanOne.elementAt(i);
          CellLayout cellLayout = (CellLayout) arr[0];
          int[] arrTimesLeft = (int[]) arr[1];
          m_currentRow.addCell(cellLayout);
          arrTimesLeft[0]--;
          if (arrTimesLeft[0] <= 0) {
            m_fieldsWithHeightHigherThanOne.remove(i);
            i--;
          }
        }
      } else if (name.equals("special") || name.equals("field")) {
        CellLayout cellLayout = new CellLayout(
        attributes.getValue("col"),
        attributes.getValue("width"),
        attributes.getValue("align"),
        attributes.getValue("bold"));

        m_currentRow.addCell(cellLayout);
        int height = (attributes.getValue("height") == null) ? 0 : Integer.parseInt(attributes.getValue("height"));

        if (height > 1) {
          // The copy, not the cell itself, is carried over, with a remaining count of height minus
          // one.
          m_fieldsWithHeightHigherThanOne.addElement(new Object[] { cellLayout.copy(), new int[] { height - 1}});
        }
      } else if (name.equals("text")) {
        int col = Integer.parseInt(attributes.getValue("col"));
        String content = attributes.getValue("content");
        addCells(col, content);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Splits a text attribute into fixed cells starting at col. Plain characters and horizontal
   * lines (U+2500) gather into one run. A vertical line (U+2502) ends the run and starts a new one
   * with itself. Any other box-drawing character from U+2500 to U+256C becomes a one-character
   * cell with a border code taken from its range. Example at col 5 with "ab┼cd": cells "ab" at 5,
   * "┼" at 7 with code 11, and "cd" at 8.
   */
  private void addCells(int col, String text) {
    //decompose text to cells
    int borderType = -1;
    int lastIndex = col; //tracks the position for placing next cell.
    String str = "";
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int strLen = str.length();
      if (c == '\u2500') {
        str += c;
        borderType = 1;
      } else if (c == '\u2502') {
        //create a cell
        if (strLen > 0) {
          addCell(lastIndex, str, borderType);
          lastIndex = lastIndex + strLen;
          str = "";
        }
        str += c;
        borderType = 2;
      } else if ((c >= '\u2500') && (c <= '\u256c')) {
        // box-drawing character
        if (strLen > 0) {
          //create a cell and set bordertype of it
          addCell(lastIndex, str, 1);

        }
        int border;
        if ((c == '\u2502')
          || (c == '\u2503')
          || (c == '\u2506')
          || (c == '\u2507')
          || (c == '\u250a')
          || (c == '\u250b')) {
          border = 2;
        } else if (c <= '\u250b') {
          border = 1;
        } else if (c <= '\u250f') {
          border = 3;
        } else if (c <= '\u2513') {
          border = 4;
        } else if (c <= '\u2517') {
          border = 5;
        } else if (c <= '\u251b') {
          border = 6;
        } else if (c <= '\u2523') {
          border = 7;
        } else if (c <= '\u252b') {
          border = 8;
        } else if (c <= '\u2533') {
          border = 9;
        } else if (c <= '\u253b') {
          border = 10;
        } else {
          border = 11;
        }

        //create a cell
        addCell(lastIndex + strLen, "" + c, border);
        lastIndex += (strLen + 1);
        str = "";
      } else {
        str += c;
      }
    }
    // Whatever run is left after the last character becomes a final cell.
    if (str.length() > 0) {
      addCell(lastIndex, str, borderType);
    }
  }

  private CellLayout addCell(int col, String str, int borderType) {
    CellLayout cell = new CellLayout(col, str);
    m_currentRow.addCell(cell);
    cell.m_borderType = borderType;
    return cell;
  }

  public void endElement(String uri, String localName, String name) throws SAXException {
    try {
      if (name.equals("report")) {
      } else if (name.equals("e")) {
        // Only values for a known layout are kept, in arrival order, to fill the cells that have
        // no fixed text.
        if ((m_currentRow != null) && (this.isCharactersStarted())) {
          m_currentRow.addE(this.getCharacters());
          this.stopCharacters();
        }
      } else if (name.equals("row")) {
        if (m_currentRow != null) {
          m_currentRow.writeAscii();
          // The RowLayout is shared by every row naming that line, so its values are cleared after
          // each write.
          m_currentRow.clearEs();
          write("\r\n");
        }
      } else if (name.equals("lline")) {
        if (m_currentRow != null) {
          // Cells are ordered and widened only once the line is complete, carried-over cells
          // included.
          m_currentRow.sort();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Any failure from convert is rethrown as an unchecked RuntimeException.
   */
  public static void convertBML(String input, String output) {
    try {
      BML2TXT me = new BML2TXT();
      me.convert(input, output);
    } catch (Exception ex) {
      throw new RuntimeException("Cannot create the TXT file", ex);
    }
  }

  class CellLayout implements Comparable, Cloneable {
    public static final int LEFT = 0;
    public static final int CENTERED = 1;
    public static final int RIGHT = 2;

    public int m_col;
    public int m_width;
    public int m_align;
    public boolean m_bold;
    public String m_text;
    public int m_borderType = -1;

    public CellLayout(int col, int width, int align, boolean bold) {
      m_col = col;
      m_width = width;
      m_align = align;
      m_bold = bold;
    }

    /**
     * Fixed-text cell. Its width is the text length, and whitespace-only text is replaced by an
     * empty string while keeping that width, so it prints as spaces.
     */
    public CellLayout(int col, String text) {
      m_col = col;
      m_width = text.length();
      m_text = text;
      m_bold = false;
      m_align = LEFT;
      if (text.trim().equals("")) {
        m_text = "";
      }
    }

    /**
     * col and width must be numeric. Any align other than Right or Centered means left, and only
     * Yes means bold.
     */
    public CellLayout(String col, String width, String align, String bold) {
      m_col = Integer.parseInt(col);
      m_width = Integer.parseInt(width);
      if ("Right".equals(align)) {
        m_align = RIGHT;
      } else if ("Centered".equals(align)) {
        m_align = CENTERED;
      } else {
        m_align = LEFT;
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

    /**
     * Orders by column only. Collections.sort is stable, so cells with equal columns keep their
     * insertion order.
     */
    public int compareTo(Object o) {
      return this.m_col - ((CellLayout)o).m_col;
    }

    public CellLayout copy() throws CloneNotSupportedException {
      return (CellLayout)clone();
    }

  }

  class RowLayout {
    private Vector m_cellLayouts;
    private Vector m_es;

    public RowLayout() {
      m_cellLayouts = new Vector();
      m_es = new Vector();
    }

    public void addCell(CellLayout cellLayout) {
      m_cellLayouts.addElement(cellLayout);
    }

    /**
     * After sorting, each cell except the last is stretched to reach the next cell's column: cells
     * at columns 1 and 10 give the first a width of 9. One-character border cells, meaning width 1
     * with a border code, keep their width.
     */
    public void sort() {
      Collections.sort(m_cellLayouts);
      for (int i = 1; i < m_cellLayouts.size(); i++) {
        CellLayout prev = (CellLayout)m_cellLayouts.elementAt(i - 1);
        int prevIndex = prev.m_col;
        CellLayout cell = (CellLayout)m_cellLayouts.elementAt(i);
        if ((prev.m_width != 1) || (prev.m_borderType == -1)) {
          prev.m_width = cell.m_col - prevIndex;
        }
      }
    }

    public void addE(String characters) {
      m_es.addElement(characters);
    }

    public void clearEs() {
      m_es.clear();
    }

    private void writeSpaces(int count) throws IOException {
      for (int i = 0; i < count; i++) {
        write(" ");
      }
    }

    /**
     * Output columns count from 1. Spaces pad up to each cell's column, then the text is aligned
     * within the cell width; centered "abc" in width 10 gets 3 spaces before it and 4 after. Text
     * longer than its width is written whole, and since col advances only by the width, everything
     * after it shifts right.
     */
    public void writeAscii() throws IOException {
      int col = 1;
      int j = 0;
      for (int i = 0; i < m_cellLayouts.size(); i++) {
        Object pv = null;
        CellLayout cellLayout = (CellLayout)m_cellLayouts.elementAt(i);
        String text = cellLayout.m_text;
        if (text == null) {
          // Cells without fixed text take the next collected value in order. Having fewer values
          // than such cells throws, and endElement prints the exception.
          text = (String)m_es.elementAt(j);
          j++;
        }
        if (text == null)
          text = "";

        while (col < cellLayout.m_col) {
          write(" ");
          col++;
        }
        if (cellLayout.m_align == CellLayout.LEFT) {
          write(text);
          writeSpaces(cellLayout.m_width - text.length());
        } else if (cellLayout.m_align == CellLayout.RIGHT) {
          writeSpaces(cellLayout.m_width - text.length());
          write(text);
        } else if (cellLayout.m_align == CellLayout.CENTERED) {
          int left = (cellLayout.m_width - text.length()) / 2;
          writeSpaces(left);
          write(text);
          writeSpaces(cellLayout.m_width - text.length() - left);
        } else { //take left by default here
          write(text);
          writeSpaces(cellLayout.m_width - text.length());
        }

        col += cellLayout.m_width;
      }
    }
  }

}
