/*
 * Adds a settable font size, 1.5 by default, to the landscape conversion. The static overloads
 * parse the size from text, set it on a new instance before convert runs, and return the report
 * id.
 */
package com.calravio.bml;

public class BML2PDFL_FontSize extends BML2PDFL
{
    private float m_fontSize = 1.5f;

    public float getFontSize()
    {
        return m_fontSize;
    }
    
    
    public void setFontSize(float a_size)
    {
        m_fontSize = a_size;
    }
    
    /**
     * The three-argument form passes null for both name-values.
     */
    public static String convertBML(String a_bmlFile, String a_file, String a_fontSize)
    {
        return convertBML(a_bmlFile, a_file, a_fontSize, null, null);
    }
    
    public static String convertBML(String a_bmlFile, String a_file, String a_fontSize, String a_nameValue)
    {
        return convertBML(a_bmlFile, a_file, a_fontSize, a_nameValue, null);
    }

    public static String convertBML(String a_bmlFile, String a_file, String a_fontSize, String a_nameValue1, String a_nameValue2)
    {
        BML2PDFL_FontSize b2pdf = new BML2PDFL_FontSize();
        // Float.parseFloat throws NumberFormatException for text such as "large" and
        // NullPointerException for null, so nothing is converted then.
        b2pdf.setFontSize(Float.parseFloat(a_fontSize));
        b2pdf.convert(a_bmlFile, a_file, a_nameValue1, a_nameValue2);
        return b2pdf.getReportId();
    }
}
