package com.calravio.bml;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.draw.VerticalPositionMark;

import java.awt.Color;

/**
 * Draws a vertical line as a PDF separator mark. Its length comes from fontSize, not from the
 * height of the band.
 */
public class VerticalLineSeparator extends VerticalPositionMark
{
	protected float lineWidth = 1;
	protected float percentage = 100;
	protected Color lineColor;
	protected int alignment = Element.ALIGN_CENTER;
	protected float fontSize = 10;
	protected boolean moveRight = false;
	
	/**
	 * Constructs a new <CODE>VerticalLineSeparator</CODE>-object.
	 * @param	lineWidth	the width of the line
	 * @param	percentage	the value that describes the percentage
	 */
	public VerticalLineSeparator(float lineWidth, float percentage, Color lineColor, int align, float offset) {
		this.lineWidth = lineWidth;
		this.percentage = percentage;
		this.lineColor = lineColor;
		this.alignment = align;
		this.offset = offset;
	}
	
	public VerticalLineSeparator(Font f, boolean moveRight) {
		this.fontSize = f.getSize();
		// The line spans fontSize on each side of y + offset; a 10-point font gives 12.5 each way,
		// 25 in total. Percentage stays 100, so the horizontal shift is 0 and the line sits
		// exactly at leftX or rightX.
		this.fontSize += 2.5f;
		this.moveRight = moveRight;
	}


	/**
	 * Draws the line.
	 * @see com.lowagie.text.pdf.draw.DrawInterface#draw(com.lowagie.text.pdf.PdfContentByte, float, float, float, float, float)
	 */
	public void draw(PdfContentByte canvas, float llx, float lly, float urx, float ury, float y) {
		// Saving and restoring keeps the line width and stroke colour from affecting later
		// content.
		canvas.saveState();
		drawLine(canvas, llx, urx, lly, ury, y);
		canvas.restoreState();
	}

	/**
	 * Draws a separator.
	 * @param    canvas          the canvas
	 * @param    leftX           left border
	 * @param    rightX          right border
	 * @param    y               vertical center of the line
	 */    
	public void drawLine(PdfContentByte canvas, float leftX, float rightX, float lly, float ury, float y) {
		float lineX = 0;
		// A negative percentage is taken as an absolute length instead of a share of the width.
		if (getPercentage() < 0) {
			lineX = -getPercentage();
		}
		else {
			lineX = ((rightX - leftX) * getPercentage() / 100f);
		}
		float shiftX = 0;
		// Example: width 100 and percentage 50 give lineX 50, and centred alignment puts the line
		// at leftX + 25.
		switch(getAlignment()) {
		case Element.ALIGN_LEFT:
			shiftX = 0;
			break;
		case Element.ALIGN_RIGHT:
			shiftX = (rightX - leftX - lineX);
			break;
		default:
			shiftX = (rightX - leftX - lineX) / 2;
			break;
		}
		
		canvas.setLineWidth(getLineWidth());
		// A null colour keeps the current stroke colour.
		if (getLineColor() != null)
			canvas.setColorStroke(getLineColor());
		// moveRight anchors the line at rightX instead of leftX.
		if (this.moveRight) {
			canvas.moveTo(shiftX + rightX, y - fontSize + offset);
			canvas.lineTo(shiftX + rightX, y + fontSize + offset);
		}
		else {
			canvas.moveTo(shiftX + leftX, y - fontSize + offset);
			canvas.lineTo(shiftX + leftX, y + fontSize + offset);
		}
		canvas.stroke();
	}
	
	/** Getter for property lineWidth.
	 * @return Value of property lineWidth.
	 *
	 */
	public float getLineWidth() {
		return lineWidth;
	}

	/** Setter for property lineWidth.
	 * @param lineWidth New value of property lineWidth.
	 *
	 */
	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	/** Getter for property percentage.
	 * @return Value of property percentage.
	 *
	 */
	public float getPercentage() {
		return percentage;
	}

	/** Setter for property percentage.
	 * @param percentage New value of property percentage.
	 *
	 */
	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}

	/** Getter for property lineColor.
	 * @return Value of property lineColor.
	 *
	 */
	public Color getLineColor() {
		return lineColor;
	}

	/** Setter for property lineColor.
	 * @param lineColor New value of property lineColor.
	 *
	 */
	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}

	/** Getter for property alignment.
	 * @return Value of property alignment.
	 *
	 */
	public int getAlignment() {
		return alignment;
	}

	/** Setter for property alignment.
	 * @param align New value of property alignment.
	 *
	 */
	public void setAlignment(int align) {
		this.alignment = align;
	}

}
