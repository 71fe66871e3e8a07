/*
 * Renders one barcode image from an integer type code, a value and a map of named string
 * parameters. createBarcode picks a builder by code. PDF417, DataMatrix, Aztec and the 1D
 * symbologies are drawn by java4less library objects: each object first gets default sizes, then
 * every reflection-flagged parameter through a matching setter or public field, and is then
 * painted on a 2400 by 1800 canvas and cropped. QR codes are encoded with ZXing instead and can
 * carry an overlaid image. Callers construct, call createBarcode once, then read getBarcodeImage
 * and isRotated; the parameter map belongs to the caller and may be written to.
 */
package com.calravio.bml;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageConfig;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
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

/**
 * Barcode image factory.
 */
public class BarcodeImageFactory {
	public static final int QRCODE = 500;
	public static final int AZTECCODE = 600;
	private static final String TRUE_VALUE = "true";
	private static final String BARCODE_1D_CLASS = "com.java4less.rbarcode.BarCode";
	private static final String BARCODE_PDF_CLASS = "com.java4less.rbarcode.BarCode2D";
	private static final String BARCODE_AZTECCODE_CLASS = "com.java4less.raztec.AztecCode";
	private static final String BARCODE_DATAMATRIX_CLASS = "com.java4less.rdatamatrix.RDataMatrix";

	/**
	 * Vertical room per text line; the bar area is derived from this times heightInNumberOfLines.
	 */
	private static final int PIXELS_PER_LINE = 30; // Pixels per line of text
	private static final int PIXELS_PER_LINE_2D = 30;

	private static final int FONT_HEIGHT = 21; // Base font height, scaled by the font size factor
	private static final int HORZ_MARGIN = 0; // This is the size of the left and right margin
	/**
	 * Left margin used instead of HORZ_MARGIN for codes 10, 11, 6 and 12, which BarcodeImage maps
	 * to EAN13, EAN8, UPCA and UPCE.
	 */
	private static final int HORZ_MARGIN_EAN = 15;
	private static final int VERT_MARGIN = 0; // This is the size of the top and bottom margin
	private static final int NARROW_BAR_WIDTH = 3;
	private static final int PDF417_NARROW_BAR_WIDTH = 6;
	private static final int WIDE_BAR_NARROW_BAR_FACTOR = 2; // This defines the ratio between the
																// wide and the narrow bar
	private static final int MAX_WIDTH = 2400;
	/**
	 * Together with MAX_WIDTH this is the canvas every java4less builder paints on, and crop sizes
	 * are clamped to it.
	 */
	private static final int MAX_HEIGHT = 1800;
	/**
	 * Requested QR size in both directions, the reference area for its overlay image, and the
	 * Aztec width.
	 */
	private static final int MAX_WIDTH_2D = 500;

	private final int barType;
	private final String value;
	private final Map<String, BarcodeParameter> parameters;
	private int heightInNumberOfLines;
	private int widthInChars;
	private double fontSizeFactor;
	private BufferedImage barcodeImage;
	/**
	 * Set only by the 1D path, when the rotate parameter turns the bars sideways.
	 */
	private boolean rotated = false;
	private boolean neverUtf8Hint;

	/**
	 * Constructor for the BarcodeImageFactory
	 * 
	 * @param barType
	 * @param value
	 * @param parameters
	 * @param widthInChars width in characters, 10 if negative
	 * @param heightInNumberOfLines height in lines of text, 3 if negative
	 */
	public BarcodeImageFactory(int barType, String value, Map<String, BarcodeParameter> parameters,
			int widthInChars, int heightInNumberOfLines, double fontSizeFactor,
			boolean neverUtf8Hint) {
		this.barType = barType;
		this.value = value;
		this.parameters = parameters;
		this.heightInNumberOfLines = heightInNumberOfLines;
		if (this.heightInNumberOfLines < 0) this.heightInNumberOfLines = 3;
		this.widthInChars = widthInChars;
		if (this.widthInChars < 0) this.widthInChars = 10;
		this.fontSizeFactor = fontSizeFactor;
		this.neverUtf8Hint = neverUtf8Hint;
	}

	public void createBarcode() {
		try {
			// Codes 30, 31, 500 and 600 go to PDF417, DataMatrix, QR and Aztec; any other value,
			// unknown ones included, is handed to the 1D library as its bar type.
			switch (barType) {
				case 30:
					// Create the 2D barcode
					createBarcode2D();
					break;
				case 31:
					createDataMatrix();
					break;
				case 500:
					createQRCode();
					break;
				case 600:
					createAztecCode();
					break;
				default:
					// Create the 1D barcode
					createBarcode1D();
			}
		}
		catch (Exception e) {
			// Any failure, such as a non-numeric parameter, is printed and leaves barcodeImage
			// null.
			e.printStackTrace();
		}
	}

	public BufferedImage getBarcodeImage() {
		return barcodeImage;
	}

	public boolean isRotated() {
		return rotated;
	}

	private void createBarcode1D() throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {

		Class<?> c = Class.forName(BARCODE_1D_CLASS);
		BarCode barCode = (BarCode)c.newInstance();
		createBarcode1D(barCode, c);
	}

	private static int getImageType() {
		return BufferedImage.TYPE_INT_RGB;
	}

	private void createBarcode1D(BarCode barCode, Class<?> c) {
		barCode.barType = barType;
		barCode.code = value;
		int horzMargin = HORZ_MARGIN;
		if ((barType == 10) || (barType == 11) || (barType == 6) || (barType == 12)) {
			horzMargin = HORZ_MARGIN_EAN;
		}
		// For bar codes with rotate != 0 we have to modify the size of the bar to match one full
		// page
		final BarcodeParameter rotateParameter = parameters.get("rotate");
		// Looked up with exact case. rotate is also flagged for reflection, so it is passed to the
		// library object as well. A non-numeric value throws and aborts the barcode.
		final int rotate = rotateParameter == null ? 0 : Integer.parseInt(rotateParameter.getValue());
		// Sideways angles swap the axes: 90 or 270 set swap, while 0, 45, 135 or 180 do not.
		final boolean swap = (rotate > 45 && rotate < 135) || (rotate > 225 && rotate < 315);
		// Room left for the bars after the text line: 3 lines at factor 1.0 give 90 - (int)31.5 =
		// 59.
		final int vertPixels = (PIXELS_PER_LINE * heightInNumberOfLines) - (int)(1.5 * FONT_HEIGHT * fontSizeFactor);
		barCode.resolution = 1;
		barCode.barHeightCM = vertPixels;
		barCode.leftMarginCM = horzMargin;
		barCode.topMarginCM = VERT_MARGIN;
		barCode.X = NARROW_BAR_WIDTH;
		if (swap) {
			// Rotated bars run along the width, so their length comes from the character width: 10
			// characters give 105.
			barCode.barHeightCM = (10.5 * widthInChars);
			rotated = true;
		}
		// Reached through createBarcode2D, where PDF417 shares this setup but uses a wider narrow
		// module.
		if (barType == 30) barCode.X = PDF417_NARROW_BAR_WIDTH;
		barCode.N = WIDE_BAR_NARROW_BAR_FACTOR;
		barCode.textFont = new Font(Font.SANS_SERIF, Font.PLAIN, (int)(FONT_HEIGHT * fontSizeFactor));
		barCode.postnetHeightShortBar = barCode.barHeightCM / 3;
		barCode.postnetHeightTallBar = barCode.barHeightCM;
		// Check characters stay on only for code 13 and are forced on for code 16; every other
		// type has them off unless a parameter later sets checkCharacter.
		if (barType != 13) barCode.checkCharacter = false;
		if (barType == 16) barCode.checkCharacter = true;
		barCode.setSize(MAX_WIDTH, MAX_HEIGHT);
		// The defaults are set before this call so that the parameters applied here override them;
		// the lines after it read what the parameters left.
		createBarcode(barCode, c);
		// A textFont parameter of "" or "null" removes the text, and the bars take its space:
		// factor 1.0 adds 27 pixels. Sideways, the width keeps setting the bar length.
		if (barCode.textFont == null && !swap) barCode.barHeightCM = vertPixels
				+ (int)(27.93 * fontSizeFactor);

		// EAN 8 or 13 supplement code
		if ((barType == 10) || (barType == 11)) {
			// UPCEANSupplement2 and UPCEANSupplement5 can only come from parameters. The last 2 or
			// 5 characters of the value move to supplement, so a 15-character value with the
			// 2-digit flag keeps 13 for the main code. A value shorter than the supplement throws.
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

		// The library paints on a full-size canvas first, and the result is then cropped to the
		// area it reports.
		BufferedImage image = new BufferedImage(MAX_WIDTH, MAX_HEIGHT, getImageType());
		if (image.getGraphics() instanceof Graphics2D) {
			Graphics2D g2d = (Graphics2D)image.getGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			barCode.paint(g2d);
		}
		else {
			barCode.paint(image.getGraphics());
		}
		// Margins are recomputed from the object because parameters may have changed the
		// resolution or the margins.
		horzMargin = (int)(barCode.resolution * barCode.leftMarginCM);
		int vertMargin = (int)(barCode.resolution * barCode.topMarginCM);
		int w = Math.min(MAX_WIDTH, barCode.getPaintedArea().width + horzMargin);
		// Three spare pixels of height are kept below the painted area.
		int h = Math.min(MAX_HEIGHT, barCode.getPaintedArea().height + vertMargin + 3);
		// For rotated codes the vertical margin and the 3 spare pixels count toward the width, and
		// the left margin counts toward the height.
		if (rotated) {
			w = Math.min(MAX_WIDTH, barCode.getPaintedArea().width + vertMargin + 3);
			h = Math.min(MAX_HEIGHT, barCode.getPaintedArea().height + horzMargin);
		}
		// getSubimage shares its pixels with the full canvas rather than copying them.
		barcodeImage = image.getSubimage(0, 0, w, h);
	}

	/**
	 * Creates PDF417 2D bar code images
	 * 
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	private void createBarcode2D() throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		Class<?> c = Class.forName(BARCODE_PDF_CLASS);
		BarCode2D bc2d = (BarCode2D)c.newInstance();
		// PDF417 reuses the 1D setup through the BarCode type, while reflection uses BarCode2D's
		// own class; barType 30 selects the wider narrow-bar width there.
		createBarcode1D(bc2d, c);
	}

	/**
	 * Creates the QR Code
	 * 
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws WriterException
	 */
	private void createQRCode() throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, WriterException, IOException {
		// ZXing is asked for a 500 by 500 matrix with no quiet zone; reflection parameters are not
		// applied on this path.
		int vertPixels = MAX_WIDTH_2D;
		int horzPixels = MAX_WIDTH_2D;

		final HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.MARGIN, VERT_MARGIN);

		boolean latin = true;
		// Any character below 0x20 or above 0x7f clears latin. "ABC-123" keeps the default
		// encoding, while "Grüße" gets the UTF-8 hint unless neverUtf8Hint is set.
		for (int i = 0; i < value.length(); i++) {
			int c = value.charAt(i);
			if (c < 0x20 || c > 0x7f) {
				latin = false;
				break;
			}
		}
		if (!latin && !neverUtf8Hint) {
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		}

		ErrorCorrectionLevel correctionLevel = ErrorCorrectionLevel.M;
		// The default level is M; the value "2" selects Q, "3" selects H, and any other value
		// keeps M. The key must match this case exactly.
		BarcodeParameter corrLevel = parameters.get("ErrorCorrectionLevel");
		if (corrLevel != null) {
			if ("2".equals(corrLevel.getValue())) {
				correctionLevel = ErrorCorrectionLevel.Q;
			}
			else if ("3".equals(corrLevel.getValue())) {
				correctionLevel = ErrorCorrectionLevel.H;
			}
		}
		hints.put(EncodeHintType.ERROR_CORRECTION, correctionLevel);

		final BitMatrix matrix = new MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE,
				horzPixels, vertPixels, hints);

		int fg = 0xff000000;
		int bg = 0xffffffff;
		// Colors are opaque black on white unless backColor or barColor give a Color.decode string
		// such as "#FF0000", which becomes 0xFFFF0000; a string that cannot be decoded throws and
		// aborts.
		BarcodeParameter backColor = parameters.get("backColor");
		BarcodeParameter barColor = parameters.get("barColor");
		if (backColor != null) {
			Color color = Color.decode(backColor.getValue());
			bg = color.getRGB();
		}
		if (barColor != null) {
			Color color = Color.decode(barColor.getValue());
			fg = color.getRGB();
		}
		final BufferedImage image = MatrixToImageWriter.toBufferedImage(matrix,
				new MatrixToImageConfig(fg, bg));
		// Must run before addImage, because it writes the percentages that addImage reads.
		convertAlign();
		addImage(image, MAX_WIDTH_2D, MAX_WIDTH_2D);
		barcodeImage = image;
	}

	private void convertAlign() {
		// Both alignments are required; otherwise any imageX, imageY, imageWidth and imageHeight
		// already given are left as they are.
		if (parameters.get("imageHAlign") == null || parameters.get("imageVAlign") == null) return;

		int halign = BML2HTML.getAlign(parameters.get("imageHAlign").getValue());
		int valign = BML2HTML.getAlign(parameters.get("imageVAlign").getValue());

		// Width defaults to 15 percent and height to the width, which gives a square overlay on
		// the square QR code.
		double widthPerc = 15;
		if (parameters.get("imageWidth") != null)
			widthPerc = Double.parseDouble(parameters.get("imageWidth").getValue());
		double heightPerc = widthPerc;
		if (parameters.get("imageHeight") != null)
			heightPerc = Double.parseDouble(parameters.get("imageHeight").getValue());

		double xPerc = 0;
		// Centered with width 20 gives x = 40, right gives 80, and anything else leaves 0. The
		// vertical axis uses the same rule with BOTTOM.
		if (halign == TextCellLayout.CENTERED) {
			xPerc = 50 - 0.5 * widthPerc;
		}
		else if (halign == TextCellLayout.RIGHT) {
			xPerc = 100 - widthPerc;
		}

		double yPerc = 0;
		if (valign == TextCellLayout.CENTERED) {
			yPerc = 50 - 0.5 * heightPerc;
		}
		else if (valign == TextCellLayout.BOTTOM) {
			yPerc = 100 - heightPerc;
		}

		// These entries go into the caller's map, so the computed values replace any given ones
		// and stay for later renders.
		parameters.put("imageX", new BarcodeParameter("imageX", "" + xPerc, false));
		parameters.put("imageY", new BarcodeParameter("imageY", "" + yPerc, false));
		parameters.put("imageWidth", new BarcodeParameter("imageWidth", "" + widthPerc, false));
		parameters.put("imageHeight", new BarcodeParameter("imageHeight", "" + heightPerc, false));
	}

	/**
	 * If the barcode parameters include an image then draw the image on the barcode at the
	 * position and size given in percent by imageX, imageY, imageWidth and imageHeight
	 * 
	 * @param barcodeImage
	 * @param w
	 * @param h
	 */
	private void addImage(BufferedImage barcodeImage, int w, int h) {
		final BarcodeParameter imagePath = parameters.get("image");
		if (imagePath != null) {
			try {
				// The path is resolved through FileCache before reading. A missing or unreadable
				// file, or a missing position entry, throws and is printed, and the QR code is
				// left without an overlay.
				Image additionalImage = ImageIO.read(FileCache.getInstance().getLocalFile(
						imagePath.getValue()));

				Double x = Double.parseDouble(parameters.get("imageX").getValue());
				Double y = Double.parseDouble(parameters.get("imageY").getValue());

				Double width = Double.parseDouble(parameters.get("imageWidth").getValue());
				Double height = Double.parseDouble(parameters.get("imageHeight").getValue());

				// Percentages become pixels of the w by h area: x 40 and width 20 on 500 give xx
				// 200 and ww 100.
				final int xx = (int)(0.01 * x * w);
				final int yy = (int)(0.01 * y * h);
				final int ww = (int)(0.01 * width * w);
				final int hh = (int)(0.01 * height * h);
				barcodeImage.getGraphics().drawImage(additionalImage, xx, yy, ww, hh, null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Create an Aztec Code Image
	 * 
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	private void createAztecCode() throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		Class<?> c = Class.forName(BARCODE_AZTECCODE_CLASS);
		AztecCode azCode = (AztecCode)c.newInstance();

		// Height follows the text lines at 30 pixels each, and width is the 2D limit; parameters
		// applied next can change the size, module size and margin.
		int vertPixels = PIXELS_PER_LINE * heightInNumberOfLines;
		int horzPixels = MAX_WIDTH_2D;
		azCode.setSize(horzPixels, vertPixels);
		azCode.setModuleSize(3);
		azCode.setMargin(HORZ_MARGIN);

		azCode.setCode(value);
		createBarcode(azCode, c);
		BufferedImage image = new BufferedImage(MAX_WIDTH, MAX_HEIGHT, getImageType());
		azCode.paint(image.getGraphics());
		// Cropped to the position the library reports after painting, clamped to the canvas.
		int w = Math.min(MAX_WIDTH, azCode.getCurrentX());
		int h = Math.min(MAX_HEIGHT, azCode.getCurrentY());
		barcodeImage = image.getSubimage(0, 0, w, h);
	}

	/**
	 * Create a DataMatrix Image
	 * 
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	private void createDataMatrix() throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		Class<?> c = Class.forName(BARCODE_DATAMATRIX_CLASS);
		RDataMatrix dmCode = (RDataMatrix)c.newInstance();

		int vertPixels = PIXELS_PER_LINE * heightInNumberOfLines;
		// DataMatrix may use the full canvas width; N and margin are defaults that the parameters
		// applied below can override.
		int horzPixels = MAX_WIDTH;
		dmCode.setSize(horzPixels, vertPixels);
		dmCode.N = 3;
		dmCode.margin = HORZ_MARGIN;
		dmCode.code = value;
		createBarcode(dmCode, c);
		BufferedImage image = new BufferedImage(MAX_WIDTH, MAX_HEIGHT, getImageType());
		dmCode.paint(image.getGraphics());
		// Cropped to the painted size the library reports.
		int w = Math.min(MAX_WIDTH, dmCode.getPaintedWidth());
		int h = Math.min(MAX_HEIGHT, dmCode.getPaintedHeight());
		barcodeImage = image.getSubimage(0, 0, w, h);
	}

	/**
	 * Create a barcode using the parameters in the map.
	 * 
	 * @param barcode
	 * @param c
	 */
	private void createBarcode(Object barcode, Class<?> c) {
		// only parameters flagged for reflection are applied to the barcode object
		Iterator<Map.Entry<String, BarcodeParameter>> it = parameters.entrySet().iterator();
		// With the HashMap that BarcodeImage passes, parameters are applied in no fixed order.
		while (it.hasNext()) {
			Map.Entry<String, BarcodeParameter> pairs = it.next();
			BarcodeParameter par = pairs.getValue();
			if (par.useReflection()) {
				// The public field of the same name is tried whenever the setter is missing, takes
				// an argument type not handled, or throws while converting or running.
				if (!setMethod(c, barcode, par)) setField(c, barcode, par);
			}
		}
	}

	/**
	 * Use Java reflection to call the set method for the given parameter on the barcode object. The
	 * parameter value is converted based on the value type expected by the method.
	 * 
	 * @param c
	 * @param barcode
	 * @param parameter
	 * @return
	 */
	private boolean setMethod(Class<?> c, Object barcode, BarcodeParameter parameter) {
		boolean methodFound = false;
		try {
			String methodName = "set" + parameter.getName(); // the setter name is the parameter
																// name prefixed with set, matched
																// ignoring case
			String parValue = parameter.getValue();
			Method mt = searchForMethod(c, methodName);
			if (null != mt) {
				// The argument types handled are int, String, byte, boolean, double, Color and
				// Font; any other type leaves methodFound false.
				Class<?> clType = mt.getParameterTypes()[0];
				if (clType == int.class) {
					mt.invoke(barcode, Integer.parseInt(parValue));
					methodFound = true;
				}
				else if (clType == String.class) {
					mt.invoke(barcode, parValue);
					methodFound = true;
				}
				else if (clType == byte.class) {
					// Values wrap into a byte: "300" becomes 44.
					mt.invoke(barcode, (byte)Integer.parseInt(parValue));
					methodFound = true;
				}
				else if (clType == boolean.class) {
					// Only "true", in any case, gives true; "yes" or "1" give false.
					mt.invoke(barcode, parValue.equalsIgnoreCase(TRUE_VALUE));
					methodFound = true;
				}
				else if (clType == double.class) {
					mt.invoke(barcode, Double.parseDouble(parValue));
					methodFound = true;
				}
				else if (clType == Color.class) {
					mt.invoke(barcode, Color.decode(parValue));
					methodFound = true;
				}
				else if (clType == Font.class) {
					Font font = null;
					// An empty or "null" value passes a null font, which in the 1D path removes
					// the text; otherwise Font.decode reads forms such as "SansSerif-BOLD-12".
					if (!(parValue.trim().equals("") || parValue.equalsIgnoreCase("null"))) {
						font = Font.decode(parValue);
					}
					mt.invoke(barcode, font);
					methodFound = true;
				}
			}
		}
		catch (Exception e) {
			// The error is printed and false is returned, so createBarcode still tries the field.
			e.printStackTrace();
		}
		return methodFound;
	}

	private Method searchForMethod(Class<?> c, String name) {
		Method method = null;
		// getMethods lists public methods, inherited ones included, in no guaranteed order, so
		// among one-argument overloads the one picked may vary.
		Method[] methods = c.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equalsIgnoreCase(name)) {
				Class<?>[] types = methods[i].getParameterTypes();
				// Let's look only for 1-parameter method
				if (types.length == 1) {
					method = methods[i];
					break;
				}
			}
		}
		return method;
	}

	/**
	 * Use Java reflection to set the field for the given parameter on the barcode object. The
	 * parameter value is converted based on the field value type expected.
	 * 
	 * @param c
	 * @param barcode
	 * @param parameter
	 * @return
	 */
	private static boolean setField(Class<?> c, Object barcode, BarcodeParameter parameter) {
		boolean fieldFound = false;
		try {
			String parValue = parameter.getValue();
			// Only public fields are searched, ignoring case. With no match fld is null, the
			// resulting exception is discarded by the empty catch, and false is returned.
			Field fld = searchForField(c, parameter.getName());
			Class<?> flType = fld.getType();
			if (flType == int.class) {
				fld.setInt(barcode, Integer.parseInt(parValue));
				fieldFound = true;
			}
			else if (flType == String.class) {
				fld.set(barcode, parValue);
				fieldFound = true;
			}
			else if (flType == byte.class) {
				fld.setByte(barcode, (byte)Integer.parseInt(parValue));
				fieldFound = true;
			}
			else if (flType == boolean.class) {
				fld.setBoolean(barcode, parValue.equalsIgnoreCase(TRUE_VALUE));
				fieldFound = true;
			}
			else if (flType == double.class) {
				fld.setDouble(barcode, Double.parseDouble(parValue));
				fieldFound = true;
			}
			else if (flType == Color.class) {
				fld.set(barcode, Color.decode(parValue));
				fieldFound = true;
			}
			else if (flType == Font.class) {
				Font font = null;
				if (!(parValue.trim().equals("") || parValue.equalsIgnoreCase("null"))) {
					font = Font.decode(parValue);
				}
				fld.set(barcode, font);
				fieldFound = true;
			}
		} catch (Exception e) {}
		return fieldFound;
	}

	private static Field searchForField(Class<?> c, String name) {
		Field field = null;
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
