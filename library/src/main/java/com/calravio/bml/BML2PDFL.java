/*
 * Sets the "landscape" property to "1" on top of the BML2PDF properties. The static overloads fill
 * any missing name-value arguments with null, convert on a new instance and return its report id.
 */
package com.calravio.bml;

import java.util.Properties;

public class BML2PDFL extends BML2PDF
{

    public Properties getProperties()
    {
        // The base properties are kept and this key is added on top, so a "landscape" value
        // already set by the base is replaced.
        Properties props = super.getProperties();
        props.put("landscape", "1");
        return props;
    }
    
    /**
     * Equivalent to the four-argument form with both name-values null.
     */
    public static String convertBML(String a_bmlFile, String a_file)
    {
        return convertBML(a_bmlFile, a_file, null, null);
    }
    
    public static String convertBML(String a_bmlFile, String a_file, String a_nameValue)
    {
        return convertBML(a_bmlFile, a_file, a_nameValue, null);
    }

    public static String convertBML(String a_bmlFile, String a_file, String a_nameValue1, String a_nameValue2)
    {
        BML2PDFL b2pdf = new BML2PDFL();
        b2pdf.convert(a_bmlFile, a_file, a_nameValue1, a_nameValue2);
        return b2pdf.getReportId();
    }
}
