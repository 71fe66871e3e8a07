// Stand-in for the java4less bar code library, which no registry serves; see README.md.
package com.java4less.rdatamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import java.awt.Graphics;

/**
 * Stand-in for the java4less Data Matrix code, which no registry serves: the members that
 * BarcodeImageFactory uses. ZXing encodes the symbol; N is the size of one module in pixels.
 */
public class RDataMatrix {
    public int N = 1;
    public int margin;
    public String code;

    private int m_paintedWidth;
    private int m_paintedHeight;

    /**
     * The symbol takes the room its modules need, so the size only bounds the caller's canvas.
     */
    public void setSize(int width, int height) {
    }

    public void paint(Graphics g) {
        BitMatrix matrix = new DataMatrixWriter().encode(code, BarcodeFormat.DATA_MATRIX, 0, 0);
        int width = matrix.getWidth() * N;
        int height = matrix.getHeight() * N;
        g.drawImage(MatrixToImageWriter.toBufferedImage(matrix), margin, margin, width, height, null);
        m_paintedWidth = width + 2 * margin;
        m_paintedHeight = height + 2 * margin;
    }

    public int getPaintedWidth() {
        return m_paintedWidth;
    }

    public int getPaintedHeight() {
        return m_paintedHeight;
    }
}
