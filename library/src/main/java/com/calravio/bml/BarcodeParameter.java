package com.calravio.bml;

/**
 * An helper class for barcodes parameter.
 */
public class BarcodeParameter {
	/**
	 * Name/value pair fixed at construction. useReflection marks whether createBarcode applies it
	 * to the barcode object through a setter or field.
	 */
	private final String parName;
	private final String parValue;
	private final boolean useReflection;

	/**
	 * Constructor for BarcodeParameter
	 * 
	 * @param name
	 * @param value
	 * @param useReflection
	 */
	public BarcodeParameter(String name, String value, boolean useReflection) {
		parName = name;
		parValue = value;
		this.useReflection = useReflection;
	}

	/**
	 * @return the name of the barcode parameter
	 */
	public String getName() {
		return parName;
	}

	/**
	 * @return the value of the barcode parameter
	 */
	public String getValue() {
		return parValue;
	}

	/**
	 * @return true if the parameter uses reflection
	 */
	public boolean useReflection() {
		return useReflection;
	}
}
