/*
 * Extends CellLayout with a barcode's height, type and named options; options are stored on demand
 * and read back as one "key=value;key=value" string.
 */
package com.calravio.bml;

import java.util.Enumeration;
import java.util.Properties;

// Cell layout for barcodes
public class BarcodeCellLayout extends CellLayout {
   private int m_height;
   private String m_type;
   private Properties m_options;

   public BarcodeCellLayout(int col, int width, int height, String type) {
      super(col, width);
      m_height = height;
      m_type = type;
   }

   public int getHeight() {
      return m_height;
   }

   public String getType() {
      return m_type;
   }

   public void addOption(String name, String value) {
      // The Properties is created on the first option, so getOptions returns "" when none were
      // added.
      if (m_options == null) {
         m_options = new Properties();
      }

      m_options.setProperty(name, value);
   }

   public String getOptions() {
      StringBuffer s = new StringBuffer();
      if (m_options != null) {
         // Keys come in Properties hash order, not necessarily insertion order; setting a name
         // again replaces its value.
         Enumeration e = m_options.keys();
         while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = m_options.getProperty(key);

            s.append(key);
            s.append("=");
            s.append(value);

            if (e.hasMoreElements()) {
               s.append(";");
            }
         }
      }

      return s.toString();
   }
}
