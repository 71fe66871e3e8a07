/*
 * Wraps a string whose characters in the box-drawing range U+2500..U+256C count as control
 * characters. It sorts the string into a FORMAT by its first and last characters, naming the box
 * edges or corners it draws. Null or empty input becomes a single space, so a first and a last
 * character always exist. getPlainText turns control characters into spaces, and hasPlainText
 * reports whether any other character is present.
 */
package com.calravio.bml.birt;

/**
 * A string whose characters may be plain text or box-drawing control characters.
 */
public class BMLString {

	private static final int HORIZONTAL = 0x2500;
	private static final int VERTICAL = 0x2502;
	private static final int LEFT_TOP = 0x250C;
	private static final int RIGHT_TOP = 0x2510;
	private static final int LEFT_BOTTOM = 0x2514;
	private static final int RIGHT_BOTTOM = 0x2518;

	private String m_bmlString;
    private int m_first;
    private int m_last;

	protected BMLString () {}

    public BMLString (String bmlString)
    {
        if (bmlString == null || bmlString.length() == 0) m_bmlString = " ";
        else m_bmlString = bmlString;

        // First and last characters are cached as ints for comparison with the code-point
        // constants.
        m_first = m_bmlString.charAt(0);
        m_last = m_bmlString.charAt(m_bmlString.length()-1);
    }

    public boolean hasPlainText()
    {
        for (int i = 0; i < m_bmlString.length(); i++)
        {
            if (!isControl(m_bmlString.charAt(i))) return true;
        }

        return false;
    }

    public String getPlainText()
    {
        String s = m_bmlString;
        int length = s.length();

        for (int i = 0; i < length; i++)
        {
            char c = s.charAt(i);
            // replace swaps every occurrence of c, and the length never changes, so the loop bound
            // stays valid.
            if (isControl(c))
                s = s.replace(c, ' ');
        }

        return s;
    }
    
    private boolean contains(int charcode)
    {
        for (int i = 0; i < m_bmlString.length(); i++)
        {
            if (charcode ==  m_bmlString.charAt(i)) return true;
        }
        
        return false;
    }

    public enum FORMAT
    {
        NONE,
        HORIZONTAL,
        VERTICAL_LEFT,
        VERTICAL_RIGHT,
        CORNER_LEFT_TOP,
        CORNER_LEFT_BOTTOM,
        CORNER_RIGHT_TOP,
        CORNER_RIGHT_BOTTOM,
        CORNER_LEFT_AND_RIGHT_TOP,
        CORNER_LEFT_AND_RIGHT_BOTTOM,
        VERTICAL_LEFT_AND_VERTICAL_RIGHT
    }
    
    public FORMAT getFormat()
    {
         // Vertical bars win over corners, and corners over horizontal lines; a lone "│" has equal
         // first and last characters but length 1, so it is VERTICAL_LEFT.
         if (m_first == VERTICAL)
         {
             if (m_last == VERTICAL && m_bmlString.length() > 1) return FORMAT.VERTICAL_LEFT_AND_VERTICAL_RIGHT;
             return FORMAT.VERTICAL_LEFT;
         } else if (m_last == VERTICAL)
             return FORMAT.VERTICAL_RIGHT;

         if (m_first == LEFT_TOP)
         {
             if (m_last == RIGHT_TOP) return FORMAT.CORNER_LEFT_AND_RIGHT_TOP; 
             return FORMAT.CORNER_LEFT_TOP;
         } else if (m_first == LEFT_BOTTOM)
         {
             if (m_last == RIGHT_BOTTOM) return FORMAT.CORNER_LEFT_AND_RIGHT_BOTTOM;
             return FORMAT.CORNER_LEFT_BOTTOM;
         }
         
         // Reached only when the first character is neither a vertical bar nor a left corner.
         if (m_last == RIGHT_TOP) return FORMAT.CORNER_RIGHT_TOP;
         if (m_last == RIGHT_BOTTOM) return FORMAT.CORNER_RIGHT_BOTTOM;
         
         // A horizontal line anywhere counts only when no edge matched, e.g. "─x─" gives
         // HORIZONTAL.
         if (contains(HORIZONTAL)) return FORMAT.HORIZONTAL;

        return FORMAT.NONE;
    }

    // Box-drawing characters U+2500..U+256C count as control characters
    private boolean isControl(int charcode)
    {
        return (charcode >= 0x2500) && (charcode <= 0x256C);
    }
    
}
