package com.calravio.bml.birt;

/**
 * Wraps whatever stops a conversion of BML to a BIRT design or data file.
 */
public class BML2BIRTException extends Exception {
	private static final long serialVersionUID = 1L;

	public BML2BIRTException(Throwable cause) {
		super(cause);
	}
}
