// Stand-in for the java4less bar code library, which no registry serves; see README.md.
package com.java4less.raztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Graphics;

/**
 * Stand-in for the java4less Aztec code, which no registry serves: the members that
 * BarcodeImageFactory uses. ZXing encodes the symbol; after paint, the current position is the
 * lower right corner of what was painted, margins included.
 */
public class AztecCode {
    private int m_moduleSize = 1;
    private int m_margin;
    private String m_code;
    private int m_currentX;
    private int m_currentY;

    /**
     * The symbol takes the room its modules need, so the size only bounds the caller's canvas.
     */
    public void setSize(int width, int height) {
    }

    public void setModuleSize(int moduleSize) {
        m_moduleSize = moduleSize;
    }

    public void setMargin(int margin) {
        m_margin = margin;
    }

    public void setCode(String code) {
        m_code = code;
    }

    public void paint(Graphics g) {
        BitMatrix matrix = new AztecWriter().encode(m_code, BarcodeFormat.AZTEC, 0, 0);
        int width = matrix.getWidth() * m_moduleSize;
        int height = matrix.getHeight() * m_moduleSize;
        g.drawImage(MatrixToImageWriter.toBufferedImage(matrix), m_margin, m_margin, width, height, null);
        m_currentX = width + 2 * m_margin;
        m_currentY = height + 2 * m_margin;
    }

    public int getCurrentX() {
        return m_currentX;
    }

    public int getCurrentY() {
        return m_currentY;
    }
}
