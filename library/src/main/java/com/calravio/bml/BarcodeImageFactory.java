/*
 * Renders one barcode into a BufferedImage from a numeric type code, the data to encode, a
 * parameter map and a target size given in character columns and text lines. createBarcode picks a
 * path by type: PDF417, DataMatrix and Aztec use their own encoder classes, QR codes use ZXing,
 * and every other code goes through the 1D encoder. The encoder paths set size defaults first,
 * then copy the reflective parameters onto the encoder through a matching public setter or else a
 * public field. They then paint onto a 2400 by 1800 canvas and crop it to the painted area.
 * Callers read the image and the rotation flag after createBarcode returns.
 */
package com.calravio.bml;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.java4less.raztec.AztecCode;
import com.java4less.rbarcode.BarCode;
import com.java4less.rbarcode.BarCode2D;
import com.java4less.rdatamatrix.RDataMatrix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

public class BarcodeImageFactory {

	public static final int QRCODE = 500;
	public static final int AZTECCODE = 600;
	private static final String TRUE_VALUE = "true";
	private static final String BARCODE_1D_CLASS = "com.java4less.rbarcode.BarCode";
	private static final String BARCODE_PDF_CLASS = "com.java4less.rbarcode.BarCode2D";
	private static final String BARCODE_AZTECCODE_CLASS = "com.java4less.raztec.AztecCode";
	private static final String BARCODE_DATAMATRIX_CLASS = "com.java4less.rdatamatrix.RDataMatrix";
	/**
	 * Pixels per requested text line; this sets the 1D bar height and the Aztec and DataMatrix
	 * canvas height.
	 */
	private static final int PIXELS_PER_LINE = 30;
	private static final int PIXELS_PER_LINE_2D = 30;
	private static final int FONT_HEIGHT = 21;
	private static final int HORZ_MARGIN = 0;
	private static final int HORZ_MARGIN_EAN = 15; // For EAN and UPC codes
							// we need some extra room on the left
	private static final int VERT_MARGIN = 0;
	private static final int NARROW_BAR_WIDTH = 3;
	private static final int PDF417_NARROW_BAR_WIDTH = 6;
	private static final int WIDE_BAR_NARROW_BAR_FACTOR = 2; // Wide bar is
								 // going to be two
								 // times the
								 // narrow bar
	private static final int MAX_WIDTH = 2400;
	private static final int MAX_HEIGHT = 1800;

	private static final int MAX_WIDTH_2D = 500;

	private final int barType;
	private final String value;
	private final Map<String, BarcodeParameter> parameters;
	private int heightInNumberOfLines;
	private int widthInChars;
	private double fontSizeFactor;
	private BufferedImage barcodeImage;
	private boolean rotated = false;

	public BarcodeImageFactory(int barType, String value, Map<String, BarcodeParameter> parameters, int widthInChars,
			int heightInNumberOfLines, double fontSizeFactor) {
		this.barType = barType;
		this.value = value;
		this.parameters = parameters;
		this.heightInNumberOfLines = heightInNumberOfLines;
		// Negative sizes fall back to 3 lines and 10 characters; zero is kept as given.
		if (this.heightInNumberOfLines < 0) {
			this.heightInNumberOfLines = 3;
		}
		this.widthInChars = widthInChars;
		if (this.widthInChars < 0) {
			this.widthInChars = 10;
		}
		this.fontSizeFactor = fontSizeFactor;
	}

	/**
	 * Any exception from a path is printed and swallowed, leaving barcodeImage null, so
	 * getBarcodeImage must be checked for null.
	 */
	public void createBarcode() {
		try {
			switch (barType) {
			case 30: // PDF417
				createBarcode2D();
				break;
			case 31: // DataMatrix
				createDataMatrix();
				break;
			case QRCODE:
				createQRCode();
				break;
			case AZTECCODE:
				createAztecCode();
				break;
			default:
				createBarcode1D();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public BufferedImage getBarcodeImage() {
		return barcodeImage;
	}

	public boolean isRotated() {
		return rotated;
	}

	private void createBarcode1D() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class<?> c = Class.forName(BARCODE_1D_CLASS);
		BarCode barCode = (BarCode) c.newInstance();
		createBarcode1D(barCode, c);
	}

	private static int getImageType() {
		return BufferedImage.TYPE_INT_RGB;
	}

	private void createBarcode1D(BarCode barCode, Class<?> c) {
		barCode.barType = this.barType;
		barCode.code = this.value;
		int horzMargin = HORZ_MARGIN;
		// EAN13, EAN8, UPCA and UPCE
		if ((barType == 10 || barType == 11 || barType == 6 || barType == 12)) {
			horzMargin = HORZ_MARGIN_EAN;
		}

		// Calculate the vertical size; a rotation near 90 or 270 degrees
		// swaps the axes
		BarcodeParameter rotateParameter = parameters.get("rotate");
		// The key is looked up case-sensitively as "rotate". A non-integer value throws and is
		// printed by createBarcode.
		int rotate = rotateParameter == null ? 0 : Integer.parseInt(rotateParameter.getValue());
		// Bounds are exclusive: 90 and 270 swap, while 0, 45, 135 and 180 do not.
		boolean swap = (rotate > 45 && rotate < 135) || (rotate > 225 && rotate < 315);
		// Bar height is the line budget minus room for the text: 3 lines at factor 1.0 give 90 -
		// (int) 31.5 = 59. Few lines or a large factor can make it zero or negative.
		int vertPixels = (PIXELS_PER_LINE * heightInNumberOfLines) - (int) ((FONT_HEIGHT + 10.5) * fontSizeFactor);
		// The margins used for the crop are multiplied by resolution, so with 1 the CM fields hold
		// pixel counts as this method uses them.
		barCode.resolution = 1;
		barCode.barHeightCM = vertPixels;
		barCode.leftMarginCM = horzMargin;
		barCode.topMarginCM = VERT_MARGIN;
		barCode.X = NARROW_BAR_WIDTH;
		if (swap) {
			// Example: 10 characters give bars 105 pixels long.
			barCode.barHeightCM = 10.5 * widthInChars; // 10.5 is the number of vertical pixels per
							  // horizontal character
			rotated = true;
		}
		if (barType == 30) { // PDF417
			barCode.X = PDF417_NARROW_BAR_WIDTH;
		}
		barCode.N = WIDE_BAR_NARROW_BAR_FACTOR;
		barCode.textFont = new Font("SansSerif", Font.PLAIN, (int) (FONT_HEIGHT * fontSizeFactor));

		// Example: a height of 59 gives a short bar of about 19.7 and a tall bar of 59. These are
		// fixed before the parameters run, so a later barHeightCM parameter does not rescale them.
		barCode.postnetHeightShortBar = (barCode.barHeightCM / 3.0);
		barCode.postnetHeightTallBar = barCode.barHeightCM;

		// CODE128 keeps the encoder default, and EAN128 is turned off and then back on. A
		// checkCharacter parameter applied later overrides both.
		if (this.barType != 13) { // CODE128
			barCode.checkCharacter = false;
		}
		if (this.barType == 16) { // EAN128
			barCode.checkCharacter = true;
		}

		// Defaults are all set before createBarcode so that user parameters applied there override
		// them.
		barCode.setSize(MAX_WIDTH, MAX_HEIGHT);
		createBarcode(barCode, c);

		// Runs after the parameters, so a textFont of "null" or empty gives the freed text room to
		// the bars. At factor 1.0 that adds 27 pixels. Sideways, the width keeps setting them.
		if (barCode.textFont == null && !swap) {
			barCode.barHeightCM = vertPixels + (int) (FONT_HEIGHT * 1.33 * fontSizeFactor);
		}
		// The supplement flags come from parameters, so the split must follow them. With
		// UPCEANSupplement2, "590123412345712" becomes code "5901234123457" and supplement "12". A
		// value shorter than the split throws and is printed. With both flags set, the five-digit
		// split runs on the already shortened code.
		if ((barType == 10 || barType == 11)) { // EAN13 or EAN8
			if (barCode.UPCEANSupplement2) {
				String value = barCode.code;
				barCode.code = value.substring(0, value.length() - 2);
				barCode.supplement = value.substring(value.length() - 2);
			}
			if (barCode.UPCEANSupplement5) {
				String value = barCode.code;
				barCode.code = value.substring(0, value.length() - 5);
				barCode.supplement = value.substring(value.length() - 5);
			}

		}

		// The painted size is read only after paint, so the full maximum canvas is used first.
		BufferedImage image = new BufferedImage(MAX_WIDTH,MAX_HEIGHT,getImageType());

		if (image.getGraphics() instanceof Graphics2D) {
			Graphics2D g2d = (Graphics2D) image.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			barCode.paint(g2d);
		} else {
			barCode.paint(image.getGraphics());
		}
		// Margins are read back from the encoder because parameters may have changed leftMarginCM,
		// topMarginCM or resolution.
		horzMargin = (int) (barCode.resolution * barCode.leftMarginCM);
		int vertMargin = (int) (barCode.resolution * barCode.topMarginCM);
		// The crop keeps the painted area plus margins and 3 extra rows, capped at the canvas
		// size. getSubimage shares the canvas pixels rather than copying them.
		int w = (Math.min(MAX_WIDTH, barCode.getPaintedArea().width + horzMargin));
		int h = (Math.min(MAX_HEIGHT, barCode.getPaintedArea().height + vertMargin + 3));
		barcodeImage = image.getSubimage(0, 0, w, h);
	}

	/**
	 * PDF417 reuses the 1D path with the BarCode2D subclass; barType 30 there selects the PDF417
	 * narrow-bar default.
	 */
	private void createBarcode2D() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class<?> c = Class.forName(BARCODE_PDF_CLASS);
		BarCode2D bc2d = (BarCode2D) c.newInstance();
		createBarcode1D(bc2d, c);
	}

	private void createQRCode() throws InstantiationException, IllegalAccessException, ClassNotFoundException,
			WriterException, IOException {
		// ZXing gets a 500 by 500 pixel target with no quiet zone, and addImage places the overlay
		// against the same 500 by 500 frame.
		int vertPixels = MAX_WIDTH_2D;
		int horzPixels = MAX_WIDTH_2D;

		HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.MARGIN, 0);

		boolean latin = true;
		// Digits, spaces and the accented letters of Latin-1 keep the library default (ISO-8859-1).
		// One character beyond it switches the encoding to UTF-8. An empty value stays Latin.
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) > 0xFF) {
				latin = false;
				break;
			}
		}

		if (!latin) {
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		}

		BitMatrix matrix = new MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, horzPixels,
				vertPixels, hints);
		BufferedImage image = MatrixToImageWriter.toBufferedImage(matrix);

		// convert imageHAlign and imageVAlign to imageX, imageY, imageWidth
		// and imageHeight

		convertAlign();

		// Add an image to the QR Code

		addImage(image, MAX_WIDTH_2D, MAX_WIDTH_2D);

		barcodeImage = image;
	}

	private void convertAlign() {

		// Runs only when both alignments are given, and then overwrites any imageX, imageY,
		// imageWidth and imageHeight already present. The puts go into the map the caller passed
		// in, so they persist across later calls, flagged as non-reflective.
		if (parameters.get("imageHAlign") == null || parameters.get("imageVAlign") == null)
			return;
		int halign = BML2HTML.getAlign(parameters.get("imageHAlign").getValue());
		int valign = BML2HTML.getAlign(parameters.get("imageVAlign").getValue());

		// Sizes are percentages. Width defaults to 15 and height to the width, so centering on
		// both axes puts the overlay at 42.5, 42.5 with size 15 by 15. Right or bottom alignment
		// gives 85, and any other alignment keeps 0.
		double widthPerc = 15;
		if (parameters.get("imageWidth") != null) {
			widthPerc = Double.parseDouble(parameters.get("imageWidth").getValue());
		}
		double heightPerc = widthPerc;
		if (parameters.get("imageHeight") != null) {
			heightPerc = Double.parseDouble(parameters.get("imageHeight").getValue());
		}
		double xPerc = 0;
		if (halign == TextCellLayout.CENTERED)
			xPerc = 50 - 0.5 * widthPerc;
		else if (halign == TextCellLayout.RIGHT)
			xPerc = 100 - widthPerc;
		double yPerc = 0;
		if (valign == TextCellLayout.CENTERED)
			yPerc = 50 - 0.5 * heightPerc;
		else if (valign == TextCellLayout.BOTTOM)
			yPerc = 100 - heightPerc;

		parameters.put("imageX", new BarcodeParameter("imageX", "" + xPerc, false));
		parameters.put("imageY", new BarcodeParameter("imageY", "" + yPerc, false));
		parameters.put("imageWidth", new BarcodeParameter("imageWidth", "" + widthPerc, false));
		parameters.put("imageHeight", new BarcodeParameter("imageHeight", "" + heightPerc, false));
	}

	private void addImage(BufferedImage barcodeImage, int w, int h) {
		// Needs imageX, imageY, imageWidth and imageHeight, either from convertAlign or given
		// directly as percentages. If any is missing, the lookup throws, is printed like a failed
		// read, and the code keeps no overlay.
		BarcodeParameter imagePath = parameters.get("image");
		if (imagePath != null) {
			try {
				Image additionalImage = ImageIO.read(FileCache.getInstance().getLocalFile(imagePath.getValue()));
				Double x = Double.parseDouble(parameters.get("imageX").getValue());
				Double y = Double.parseDouble(parameters.get("imageY").getValue());
				Double width = Double.parseDouble(parameters.get("imageWidth").getValue());
				Double height = Double.parseDouble(parameters.get("imageHeight").getValue());
				// Percentages become pixels of the w by h frame: 42.5 of 500 gives 212, and 15
				// gives 75.
				int xx = (int) (0.01 * x * w);
				int yy = (int) (0.01 * y * h);
				int ww = (int) (0.01 * width * w);
				int hh = (int) (0.01 * height * h);

				barcodeImage.getGraphics().drawImage(additionalImage, xx, yy, ww, hh, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void createAztecCode() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class<?> c = Class.forName(BARCODE_AZTECCODE_CLASS);
		AztecCode azCode = (AztecCode) c.newInstance();
		// Example: 3 lines give a 90-pixel-high drawing area 500 wide. The crop then follows
		// getCurrentX and getCurrentY after painting, capped at the canvas.
		int vertPixels = PIXELS_PER_LINE * heightInNumberOfLines;
		int horzPixels = MAX_WIDTH_2D;
		azCode.setSize(horzPixels, vertPixels);
		azCode.setModuleSize(NARROW_BAR_WIDTH);
		azCode.setMargin(0);

		azCode.setCode(this.value);
		createBarcode(azCode, c);
		BufferedImage image = new BufferedImage(MAX_WIDTH,MAX_HEIGHT,getImageType());
		azCode.paint(image.getGraphics());
		int w = (Math.min(MAX_WIDTH, azCode.getCurrentX()));
		int h = (Math.min(MAX_HEIGHT, azCode.getCurrentY()));
		barcodeImage = image.getSubimage(0, 0, w, h);
	}

	private void createDataMatrix() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		Class<?> c = Class.forName(BARCODE_DATAMATRIX_CLASS);
		RDataMatrix dmCode = (RDataMatrix) c.newInstance();
		// Example: 3 lines give 90 pixels. The crop follows the painted width and height reported
		// after paint.
		int vertPixels = PIXELS_PER_LINE * heightInNumberOfLines;
		int horzPixels = MAX_WIDTH; // To maximize horizontal resolution
		dmCode.setSize(horzPixels, vertPixels);
		dmCode.N = NARROW_BAR_WIDTH;
		dmCode.margin = 0;

		dmCode.code = this.value;
		createBarcode(dmCode, c);
		BufferedImage image = new BufferedImage(MAX_WIDTH, MAX_HEIGHT,getImageType());
		dmCode.paint(image.getGraphics());
		int w = (Math.min(MAX_WIDTH, dmCode.getPaintedWidth()));
		int h = (Math.min(MAX_HEIGHT, dmCode.getPaintedHeight()));
		barcodeImage = image.getSubimage(0, 0, w, h);
	}

	private void createBarcode(Object barcode, Class<?> c) {
		// A setter is tried first, and a public field only when no setter took the value. HashMap
		// iteration order is unspecified, so parameters are not applied in a fixed order.
		Iterator<Map.Entry<String, BarcodeParameter>> it = parameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, BarcodeParameter> pairs = it.next();
			BarcodeParameter par = pairs.getValue();
			if (par.useReflection() && !setMethod(c, barcode, par)) {
				setField(c, barcode, par);
			}
		}
	}

	private boolean setMethod(Class<?> c, Object barcode, BarcodeParameter parameter) {
		boolean methodFound = false;
		try {
			// The key is prefixed with "set" and matched ignoring case, so key barHeightCM finds a
			// one-argument setBarHeightCM if the class has one.
			String methodName = "set" + parameter.getName();
			String parValue = parameter.getValue();

			Method mt = searchForMethod(c, methodName);
			if (null != mt) {
				// Only int, String, byte, boolean, double, Color and Font are converted. Any other
				// type, or a parse or invoke exception, returns false so setField gets a try.
				// Booleans are true only for "true" in any case, bytes wrap from an int, colors go
				// through Color.decode such as "0xFF0000", and an empty or "null" font passes
				// null.
				Class<?> clType = mt.getParameterTypes()[0];
				if (clType == Integer.TYPE) {
					mt.invoke(barcode, new Object[] { Integer.parseInt(parValue) });
					methodFound = true;
				} else if (clType == String.class) {
					mt.invoke(barcode, new Object[] { parValue });
					methodFound = true;
				} else if (clType == Byte.TYPE) {
					mt.invoke(barcode, new Object[] { (byte) Integer.parseInt(parValue) });
					methodFound = true;
				} else if (clType == Boolean.TYPE) {
					mt.invoke(barcode, new Object[] { parValue.equalsIgnoreCase(TRUE_VALUE) });
					methodFound = true;
				} else if (clType == Double.TYPE) {
					mt.invoke(barcode, new Object[] { Double.parseDouble(parValue) });
					methodFound = true;
				} else if (clType == Color.class) {
					mt.invoke(barcode, new Object[] { Color.decode(parValue) });
					methodFound = true;
				} else if (clType == Font.class) {
					Font font = null;
					if (!parValue.trim().equals("") && !parValue.equalsIgnoreCase("null")) {
						font = Font.decode(parValue);
					}
					mt.invoke(barcode, new Object[] { font });
					methodFound = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return methodFound;
	}

	private Method searchForMethod(Class<?> c, String name) {
		Method method = null;
		// getMethods lists public methods, inherited ones included, in no set order. The first
		// one-argument match wins, so which overload is chosen depends on that order.
		Method[] methods = c.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equalsIgnoreCase(name)) {
				Class<?>[] types = methods[i].getParameterTypes();
				if (types.length == 1) {
					method = methods[i];
					break;
				}
			}

		}
		return method;
	}

	private static boolean setField(Class<?> c, Object barcode, BarcodeParameter parameter) {
		boolean fieldFound = false;
		try {
			String parValue = parameter.getValue();

			// A key with no public field leaves fld null, and the resulting exception lands in the
			// empty catch, returning false. Conversions follow the same rules as setMethod.
			Field fld = searchForField(c, parameter.getName());
			Class<?> flType = fld.getType();
			if (flType == Integer.TYPE) {
				fld.setInt(barcode, Integer.parseInt(parValue));
				fieldFound = true;
			} else if (flType == String.class) {
				fld.set(barcode, parValue);
				fieldFound = true;
			} else if (flType == Byte.TYPE) {
				fld.setByte(barcode, (byte) Integer.parseInt(parValue));
				fieldFound = true;
			} else if (flType == Boolean.TYPE) {
				fld.setBoolean(barcode, parValue.equalsIgnoreCase(TRUE_VALUE));
				fieldFound = true;
			} else if (flType == Double.TYPE) {
				fld.setDouble(barcode, Double.parseDouble(parValue));
				fieldFound = true;
			} else if (flType == Color.class) {
				fld.set(barcode, Color.decode(parValue));
				fieldFound = true;
			} else if (flType == Font.class) {
				Font font = null;
				if (!parValue.trim().equals("") && !parValue.equalsIgnoreCase("null")) {
					font = Font.decode(parValue);
				}
				fld.set(barcode, font);
				fieldFound = true;
			}

		} catch (Exception e) {
			// a parameter without a matching setter or field is ignored
		}
		return fieldFound;
	}

	private static Field searchForField(Class<?> c, String name) {
		Field field = null;
		// Only public fields, inherited ones included, are searched, ignoring case; the first
		// match wins.
		Field[] fields = c.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				field = fields[i];
				break;
			}

		}
		return field;
	}
}
