// Stand-in for the java4less bar code library, which no registry serves; see README.md.
package com.java4less.rbarcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the java4less barcode library, which no registry serves: the members that
 * BarcodeImageFactory uses. The bars are those that ZXing encodes; lengths in "CM" times the
 * resolution are pixels, X is the width of one module.
 */
public class BarCode {
    public int barType;
    public String code;
    public double resolution = 1;
    public double barHeightCM;
    public double leftMarginCM;
    public double topMarginCM;
    public double X = 1;
    public double N = 2;
    public Font textFont;
    public double postnetHeightShortBar;
    public double postnetHeightTallBar;
    public boolean checkCharacter;
    public boolean UPCEANSupplement2;
    public boolean UPCEANSupplement5;
    public String supplement;
    public int rotate;

    private Rectangle m_paintedArea = new Rectangle();

    /**
     * The symbol takes the room its modules need, so the size only bounds the caller's canvas.
     */
    public void setSize(int width, int height) {
    }

    public Rectangle getPaintedArea() {
        return m_paintedArea;
    }

    public void paint(Graphics g) {
        BitMatrix matrix;
        try {
            matrix = encode();
        } catch (WriterException e) {
            throw new IllegalArgumentException("Cannot encode " + code, e);
        }
        int module = (int) Math.max(1, Math.round(X * resolution));
        int rowHeight = matrix.getHeight() == 1 ? (int) (barHeightCM * resolution) : module;
        int width = matrix.getWidth() * module;
        int barsHeight = matrix.getHeight() * rowHeight;

        FontMetrics metrics = textFont == null ? null : g.getFontMetrics(textFont);
        int height = barsHeight + (metrics == null ? 0 : metrics.getHeight());
        BufferedImage symbol = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D symbolGraphics = symbol.createGraphics();
        symbolGraphics.setColor(Color.WHITE);
        symbolGraphics.fillRect(0, 0, width, height);
        symbolGraphics.drawImage(MatrixToImageWriter.toBufferedImage(matrix), 0, 0, width, barsHeight, null);
        if (metrics != null) {
            symbolGraphics.setColor(Color.BLACK);
            symbolGraphics.setFont(textFont);
            symbolGraphics.drawString(code, (width - metrics.stringWidth(code)) / 2, barsHeight + metrics.getAscent());
        }
        symbolGraphics.dispose();

        AffineTransform transform = AffineTransform.getRotateInstance(Math.toRadians(rotate));
        Rectangle bounds = transform.createTransformedShape(new Rectangle(width, height)).getBounds();
        transform.preConcatenate(AffineTransform.getTranslateInstance(
                resolution * leftMarginCM - bounds.x, resolution * topMarginCM - bounds.y));
        ((Graphics2D) g).drawImage(symbol, transform, null);
        m_paintedArea = new Rectangle(0, 0, bounds.width, bounds.height);
    }

    protected BitMatrix encode() throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        if (barType == 16) {
            hints.put(EncodeHintType.GS1_FORMAT, true);
        }
        return new MultiFormatWriter().encode(code, getFormat(), 0, 0, hints);
    }

    private BarcodeFormat getFormat() {
        switch (barType) {
        case 0: case 1: return BarcodeFormat.CODE_39;
        case 2: return BarcodeFormat.ITF;
        case 4: return BarcodeFormat.CODABAR;
        case 6: return BarcodeFormat.UPC_A;
        case 9: case 14: return BarcodeFormat.CODE_93;
        case 10: return BarcodeFormat.EAN_13;
        case 11: return BarcodeFormat.EAN_8;
        case 12: return BarcodeFormat.UPC_E;
        case 13: case 16: return BarcodeFormat.CODE_128;
        default: throw new IllegalArgumentException("No encoder for bar type " + barType);
        }
    }
}
