package com.calravio.bml;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides strings for the given language.
 * 
 */
public class Labels {

	private ResourceBundle m_resourceBundle;

	/**
	 * Constructor
	 * 
	 * @param locale
	 *            the language
	 */
	public Labels(Locale locale) {
		// Throws MissingResourceException when no bundle for the base name can be found.
		m_resourceBundle = ResourceBundle.getBundle("com.calravio.bml.labels", locale);
	}

	/**
	 * Gets a label for the given key.
	 * 
	 * @param key
	 *            the key
	 * @return the label
	 */
	public String getLabel(String key) {
		// An unknown key throws MissingResourceException instead of returning null.
		return m_resourceBundle.getString(key);
	}
}
