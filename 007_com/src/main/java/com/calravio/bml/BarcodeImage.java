/*
 * Turns a barcode type name, a value and free-form "key=value;key=value" parameter strings into a
 * rendered BufferedImage. The constructor parses the strings into a map of BarcodeParameter
 * entries once. Each getBarcodeImage call looks up the type name's integer code in TYPES, hands
 * the value, that map and the size arguments to a new BarcodeImageFactory, and then copies the
 * factory's rotation flag. If a Cache has been set beforehand, QR codes with a value already
 * rendered are returned from it.
 */
package com.calravio.bml;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Barcode image concrete implementation. The actual image is created by
 * BarcodeImageFactory.
 */
public class BarcodeImage {
    private static final String BARTYPE = "barType";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String FILETYPE = "fileType";

    /**
     * The map is static, so every Cache instance reads and writes the same entries, and they stay
     * until clear is called on any of them.
     */
    public static class Cache {
        private static HashMap<String,BufferedImage> m_cache = new HashMap<String,BufferedImage>();

        public BufferedImage get(String value) {
            return m_cache.get(value);
        }

        public void put(String value, BufferedImage bi) {
            m_cache.put(value, bi);
        }

        public void clear() {
            m_cache.clear();
        }
    }

    /**
     * Type names match exactly, case included. Codes 30 and 31 and the factory's QRCODE and
     * AZTECCODE constants select its PDF417, DataMatrix, QR and Aztec builders; every other code
     * goes to the 1D builder.
     */
    private static final Map<String, Integer> TYPES = new HashMap<String, Integer>() {
        private static final long serialVersionUID = -5018979056472423799L;
        
        {
            // 1D bar-codes
            put("BAR39", Integer.valueOf(0));
            put("BAR39EXT", Integer.valueOf(1));
            put("CODE93", Integer.valueOf(9));
            put("CODE11", Integer.valueOf(3));
            put("CODABAR", Integer.valueOf(4));
            put("CODE93EXT", Integer.valueOf(14));
            put("CODE128", Integer.valueOf(13));
            put("EAN13", Integer.valueOf(10));
            put("EAN8", Integer.valueOf(11));
            put("EAN128", Integer.valueOf(16));
            put("INTERLEAVED25", Integer.valueOf(2));
            put("POSTNET", Integer.valueOf(15));
            put("UPCA", Integer.valueOf(6));
            put("UPCE", Integer.valueOf(12));
            put("IND25", Integer.valueOf(7));
            put("MAT25", Integer.valueOf(8));
            put("MSI", Integer.valueOf(5));
            // 2D bar-codes
            put("PDF417", Integer.valueOf(30));
            put("QRCODE", Integer.valueOf(BarcodeImageFactory.QRCODE));
            put("DATAMATRIX", Integer.valueOf(31));
            put("AZTECCODE", Integer.valueOf(BarcodeImageFactory.AZTECCODE));
        }
    };
    private final String value;
    private final String type;
    /**
     * The factory gets this map itself, and its QR path writes imageX, imageY, imageWidth and
     * imageHeight entries into it, so those entries stay for later calls on this object.
     */
    private final Map<String, BarcodeParameter> keyValuePairs = new HashMap<String, BarcodeParameter>();
    private boolean rotated = false;
    private Cache m_cache;

    /**
     * This constructor takes the barcode type and value, followed by an array of parameters.
     * Each entry of the array can contain multiple key=value parameters separated by ";"
     * 
     * If the same parameter is present multiple times the last one takes precedence.
     * 
     * @param type barcode type
     * @param value barcode value
     * @param parameters arrays of barcode parameters
     */
    public BarcodeImage(String type, String value, String ... parameters) {
        this.value = value;
        this.type = type;
        setParameterMap(parameters);
    }

    public void setCache(Cache cache) {
        m_cache = cache;
    }

    public boolean isRotated() {
        return rotated;
    }

    public BufferedImage getBarcodeImage(int widthInChars, int heightInNumberOfLines, 
                                         double fontSizeFactor, boolean neverUtf8Hint) {
        try {
            // Only QR codes are cached, keyed by the value alone, so a hit ignores the size
            // arguments and parameters and leaves rotated as the previous call set it.
            if (m_cache != null && type.equals("QRCODE")) {
                BufferedImage bi = m_cache.get(value);
                if (bi != null) return bi;
            }
            // A type name missing from TYPES gives null, whose unboxing to int throws; the catch
            // below wraps that in a RuntimeException naming the type and value. Failures inside
            // the factory are printed there instead and leave its image null, which is then
            // returned.
            BarcodeImageFactory bif = new BarcodeImageFactory(
                    TYPES.get(type), value, keyValuePairs, widthInChars, heightInNumberOfLines, fontSizeFactor, 
                    neverUtf8Hint);
            bif.createBarcode();
            rotated = bif.isRotated();
            if (m_cache != null && type.equals("QRCODE")) {
                m_cache.put(value, bif.getBarcodeImage());
            }
            return bif.getBarcodeImage();
        }
        catch(Exception ex) {
            throw new RuntimeException("Cannot generate barcode for type " + type + " and value " + value, ex);
        }
    }

    private void setParameterMap(String ... parameters) {
        if(parameters == null || parameters.length == 0) return;
        // Both delimiters are regexes that match one character. For "rotate=90; imageX=10" the
        // pairs are "rotate=90" and " imageX=10"; names and values are trimmed, rotate is flagged
        // for reflection and imageX is not.
        final String pairDelim = "[;]";
        final String keyValueDelim = "[=]";
        for(int j = 0; j < parameters.length; j++) {
            if(parameters[j] == null || parameters[j].length() <= 0) continue;
            String[] tokens = parameters[j].split(pairDelim);
            for (int i = 0; i < tokens.length; i++) {
                String key = tokens[i];
                // A token without "=", or with an empty value such as "a=", splits to one element
                // and is skipped; in "a=b=c" only "b" is kept.
                String[] keyValuePair = key.split(keyValueDelim);
                String parKey = keyValuePair[0].trim().toUpperCase();
                if(keyValuePair.length > 1) {
                    final BarcodeParameter par = new BarcodeParameter(keyValuePair[0].trim(), 
                                                                      keyValuePair[1].trim(), 
                                                                      useReflection(parKey));
                    // The key keeps its original case, so "Rotate" and "rotate" are separate
                    // entries, while a repeat with the same case replaces the earlier one, which
                    // gives the last occurrence precedence.
                    keyValuePairs.put(keyValuePair[0].trim(), par);
                }
            }
        }
    }

    /**
     * Returns false for width, height, barType, fileType and any name starting with "image",
     * compared ignoring case; only parameters that return true are pushed onto the library barcode
     * object by reflection.
     */
    private boolean useReflection(String key) {
        return (key.equalsIgnoreCase(WIDTH) || key.equalsIgnoreCase(HEIGHT) ||
                key.equalsIgnoreCase(BARTYPE) || key.equalsIgnoreCase(FILETYPE) ||
                key.toLowerCase().startsWith("image")) == false;
    }
}
