/*
 * Holds the layout of one table cell shown as text: its column and width (passed to CellLayout),
 * alignment, font, whether its text is fixed, and an optional date format for incoming values.
 * Fixed text is set once in the text constructor, after which setText discards new values;
 * setWait(-1) freezes the text the same way. While the current wait is positive, getText returns
 * an empty string and canOverlap reports true. formatAccordingToDifo turns a date laid out as
 * two-digit day, separator, two-digit month, separator and year into the pattern held in the
 * "%D(...)" format, using SimpleDateFormat.
 */
package com.calravio.bml;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class representing a table cell, that will be displayed as text
 */
public class TextCellLayout extends CellLayout {
    
	/**
	 * LEFT and TOP share 0, and RIGHT and BOTTOM share 2, so one alignment value works for either
	 * the horizontal or the vertical axis.
	 */
	public static final int LEFT = 0;
	public static final int TOP = 0;
	public static final int CENTERED = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 2;
		
    private int m_align;
    private String m_font;
    private boolean m_fixedText = false;
    private boolean m_addAnotherCellForTheMinusSign = false;
    private String m_difo;
    private boolean m_ignoreDifo = false;
    private int m_wait = 0;
    private int m_currentWait = 0;

    public TextCellLayout(int col, int width, int align, boolean a_addAnotherCellForTheMinusSign)
    {
        super(col, width);
        m_align = align;
        m_addAnotherCellForTheMinusSign = a_addAnotherCellForTheMinusSign;
    }

    public TextCellLayout(int col, String text, int width, int align)
    {
        super(col, width);
        
        // Whitespace-only text is replaced by the HTML non-breaking space entity; a null text
        // would throw here.
        if (text.trim().equals(""))
        	text = "&nbsp;";
        
        // setText must run before m_fixedText is set, because once the flag is true setText
        // discards every value.
        setText(text);
        m_fixedText = true;
        m_align = align;
    }

    public TextCellLayout(int col, int width, String align, boolean a_addAnotherCellForTheMinusSign)
    {
        super(col, width);
        m_align = BML2HTML.getAlign(align);
        m_addAnotherCellForTheMinusSign = a_addAnotherCellForTheMinusSign;
    }

    public void setDifo(String a_difo)
    {
        // Only formats starting with "%D(%" are stored; any other value, or null, keeps the format
        // already set.
        if (a_difo != null && a_difo.startsWith("%D(%"))
	        m_difo = a_difo;
    }

    public void setIgnoreDifo(boolean a_ignore)
    {
        m_ignoreDifo = a_ignore;
    }
    
    public String formatAccordingToDifo(String a_unformattedString)
    {
        // A parse or format failure falls through and returns the input unchanged.
        if(!m_ignoreDifo && m_difo != null && m_difo.startsWith("%D")){
            try{
                return convertDate(a_unformattedString, m_difo);
            } catch (Exception e) {
                //ignore
            }
        }
        // The ignore flag is cleared on every call, so setIgnoreDifo(true) skips formatting for
        // just the next call.
        m_ignoreDifo = false;
        return a_unformattedString;
    }
    
    private String convertDate (String date, String difo) 
    {
        // Dates of six or fewer characters, or formats of four or fewer, come back unchanged.
        if((date.length()) > 6 && (difo.length() > 4)){
            int day = Integer.parseInt(date.substring(0, 2));
            int month = Integer.parseInt(date.substring(3,5));
            int year = Integer.parseInt(date.substring(6));    
            
            @SuppressWarnings("deprecation")
            Date theDate = new Date(year-1900, month-1, day);
            // Strips the leading "%D(" and the last character, then maps printf-style tokens to
            // SimpleDateFormat letters; e.g. "%D(%4y-%2m-%2d)" becomes "yyyy-MM-dd", so
            // "05.03.2021" gives "2021-03-05".
            String format = difo.substring(3,difo.length()-1);
            format = format.replaceAll("(?i)%0*4y", "yyyy");
            format = format.replaceAll("(?i)%0*2y", "yy");
            format = format.replaceAll("(?i)%0*2d", "dd");
            format = format.replaceAll("(?i)%d", "d");
            format = format.replaceAll("(?i)%0*2m", "MM");
            format = format.replaceAll("(?i)%m", "M");
            format = format.replaceAll("(?i)%h", "MMM");
            SimpleDateFormat sdf = new SimpleDateFormat(format);          
            return sdf.format(theDate);
        }    
        return date;
    }

    /**
     * @return the m_align
     */
    public int getAlign() 
    {
        return m_align;
    }

    /**
     * @return the m_font
     */
    public String getFont() 
    {
        return m_font;
    }

    /**
     * @param font the m_font to set
     */
    public void setFont(String font) 
    {
        m_font = font;
    }

    public boolean addAnotherCellForTheMinusSign()
    {
        return m_addAnotherCellForTheMinusSign;
    }

    public void setText(String txt)
    {
        // Fixed-text cells keep their text.
        if (! m_fixedText)
            super.setText(txt);
    }

    public void setWait(int wait)
    {
        m_wait = wait;
        //A wait of -1 marks the cell as fixed text.
        if (m_wait == -1) m_fixedText = true;
    }

    public void setCurrentWait(int wait)
    {
        m_currentWait = wait;
    }

    public int getWait() 
    {
        return m_wait;
    }

    public int getCurrentWait() 
    {
        return m_currentWait;
    }
    
    public boolean canOverlap()
    {
        return (m_currentWait > 0);
    }
    
    public String getText()
    {
        // A cell still waiting shows nothing, whatever text is stored.
        if (m_currentWait > 0) return "";
        return super.getText();
    }
    
    public boolean isFixedText()
    {
        return m_fixedText;
    }
    
    public boolean hasE()
    {
        // Returns the inverse of isFixedText.
        return ! isFixedText();
    }
 }
