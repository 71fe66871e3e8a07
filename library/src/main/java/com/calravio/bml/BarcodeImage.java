/*
 * Turns one barcode request (a type name, the data to encode and optional key=value parameter
 * strings) into an image through BarcodeImageFactory. The constructor parses the parameter strings
 * into a map once. Each getBarcodeImage call maps the type name to the factory's numeric code,
 * builds a new factory and copies back whether the result was rotated. For QRCODE alone, a Cache
 * set through setCache is read before building and filled afterwards.
 */
package com.calravio.bml;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class BarcodeImage {

	private static final String BARTYPE = "barType";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String FILETYPE = "fileType";

	/**
	 * The map is static, so every Cache instance reads and writes the same entries, and clear on
	 * any one of them empties them for all.
	 */
	public static class Cache {
		private static java.util.HashMap<String, BufferedImage> m_cache = new java.util.HashMap<String, BufferedImage>();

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
	 * Type names are matched exactly, case included. Codes 30 and 31 select the factory's PDF417
	 * and DataMatrix paths, the two factory constants select its QR and Aztec paths, and every
	 * other code goes to the 1D path.
	 */
	private static final Map<String, Integer> TYPES = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -5018979056472423799L;
		{
			put("BAR39", 0);
			put("BAR39EXT", 1);
			put("CODE93", 9);
			put("CODE11", 3);
			put("CODABAR", 4);
			put("CODE93EXT", 14);
			put("CODE128", 13);
			put("EAN13", 10);
			put("EAN8", 11);
			put("EAN128", 16);
			put("INTERLEAVED25", 2);
			put("POSTNET", 15);
			put("UPCA", 6);
			put("UPCE", 12);
			put("IND25", 7);
			put("MAT25", 8);
			put("MSI", 5);
			put("PDF417", 30);
			put("QRCODE", BarcodeImageFactory.QRCODE);
			put("DATAMATRIX", 31);
			put("AZTECCODE", BarcodeImageFactory.AZTECCODE);
		}
	};

	private final String value;

	private final String type;

	private final Map<String, BarcodeParameter> keyValuePairs = new HashMap<String, BarcodeParameter>();
	private boolean rotated = false;
	private Cache m_cache;

	public BarcodeImage(String type, String value, String... parameters) {
		this.value = value;
		this.type = type;
		this.setParameterMap(parameters);
	}

	public void setCache(Cache cache) {
		m_cache = cache;
	}

	public boolean isRotated() {
		return rotated;
	}

	public BufferedImage getBarcodeImage(int widthInChars, int heightInNumberOfLines, double fontSizeFactor) {
		try {
			// Lookup uses the value alone, so sizes and parameters play no part in a cache hit.
			if (m_cache != null && type.equals("QRCODE")) {
				BufferedImage bi = m_cache.get(value);
				if (bi != null) {
					return bi;
				}
			}

			// An unknown type makes TYPES.get return null and the unboxing throw, which the catch
			// wraps. Failures inside createBarcode are only printed there, so the returned image
			// can be null instead.
			BarcodeImageFactory bif = new BarcodeImageFactory(TYPES.get(type).intValue(), value, keyValuePairs,
					widthInChars, heightInNumberOfLines, fontSizeFactor);
			bif.createBarcode();
			this.rotated = bif.isRotated();
			if (m_cache != null && type.equals("QRCODE")) {
				m_cache.put(value, bif.getBarcodeImage());
			}
			return bif.getBarcodeImage();
		} catch (Exception ex) {
			throw new RuntimeException("Cannot generate barcode for type " + type + " and value " + value, ex);
		}
	}

	/**
	 * Sets any parameters for this Barcode as an array of string values such as
	 * <CODE>X=0.25</CODE>
	 * 
	 * @param parameters
	 *            strings of key=value pairs, separated by semicolons
	 */
	private void setParameterMap(String... parameters) {
		if (parameters == null || parameters.length == 0) {
			return;
		}
		// One string may hold several pairs: "X=0.25;N=2" yields keys X and N. A token without '='
		// is dropped, and "a=b=c" keeps only "b". Keys are stored trimmed with their case kept,
		// and a repeated key replaces the earlier one.
		String pairDelim = "[" + ";" + "]";
		String keyValueDelim = "[" + "=" + "]";
		for (int j = 0; j < parameters.length; j++) {
			if (parameters[j] != null && parameters[j].length() > 0) {
				String[] tokens = parameters[j].split(pairDelim);
				for (int i = 0; i < tokens.length; i++) {
					String key = tokens[i];
					String[] keyValuePair;
					keyValuePair = key.split(keyValueDelim);
					String parKey = keyValuePair[0].trim().toUpperCase();
					if (keyValuePair.length > 1) {
						BarcodeParameter par = new BarcodeParameter(keyValuePair[0].trim(), keyValuePair[1].trim(), useReflection(parKey));
						this.keyValuePairs.put(keyValuePair[0].trim(), par);
					}
				}
			}
		}
	}

	/**
	 * Width, height, barType, fileType and any key starting with "image", in any case, stay out of
	 * the reflective pass onto the encoder. Every other key, rotate included, takes part in it.
	 */
	private boolean useReflection(String key) {
		return (!(key.equalsIgnoreCase(WIDTH) || key.equalsIgnoreCase(HEIGHT) || key.equalsIgnoreCase(BARTYPE) || key
				.equalsIgnoreCase(FILETYPE) || key.toLowerCase().startsWith("image")));
	}

}
