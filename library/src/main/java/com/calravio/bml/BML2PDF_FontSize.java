/*
 * Holds a font size, 1.5 unless set, on a BML2PDF converter. Each static overload ends in the
 * five-argument form, which parses the size text, stores it on a new instance before calling
 * convert, and returns that instance's report id.
 */
package com.calravio.bml;

/*
* Extends BML2PDF, adding the font size as parameter.
*/

public class BML2PDF_FontSize extends BML2PDF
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
     * Same as the five-argument form with both name-values null.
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
        BML2PDF_FontSize b2pdf = new BML2PDF_FontSize();
        // The size must be parseable text such as "2.5"; null or non-numeric input throws before
        // any conversion starts.
        b2pdf.setFontSize(Float.parseFloat(a_fontSize));
        b2pdf.convert(a_bmlFile, a_file, a_nameValue1, a_nameValue2);
        return b2pdf.getReportId();
    }
}
