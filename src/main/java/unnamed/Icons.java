/*
 * Builds four shared toggle icons once at class load: radio on and off, checkbox on and off. Each
 * one loads from a PNG resource, or is drawn as an iconSize square when loading throws. The
 * helpers compute padded row heights and vertical offsets for placing text and icons in rows.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Icons {

	public static Image radioOn, radioOff;
	public static Image checkOn, checkOff;
	public static int iconSize = 10;
	public static int lineSpacing = 16;

	public static int styleMaskA = -286331154;
	public static int styleMaskB = -2004318072;
	public static int styleMaskC = -1145324613;
	public static int styleMaskD = -2004318072;

	public static int noValue = -1;

	static {
		// Point is created only to get a Class for resource lookup.
		final Class resourceClass = new Point().getClass();
		try {
			radioOn = Image.createImage(resourceClass.getResourceAsStream("/img/ron.png"));
		} catch (final Exception ex) {
			radioOn = Image.createImage(iconSize, iconSize);
			final Graphics gg = radioOn.getGraphics();
			gg.setColor(145, 145, 145);
			gg.drawArc(0, 0, 9, 9, 0, 360);
			gg.setColor(192, 192, 192);
			gg.drawArc(1, 1, 8, 8, 100, 170);
			gg.setColor(0, 0, 0);
			gg.fillArc(3, 2, 5, 5, 0, 360);
		}

		try {
			radioOff = Image.createImage(resourceClass.getResourceAsStream("/img/roff.png"));
		} catch (final Exception ex) {
			radioOff = Image.createImage(iconSize, iconSize);
			final Graphics gg = radioOff.getGraphics();
			gg.setColor(145, 145, 145);
			gg.drawArc(0, 0, 9, 9, 0, 360);
			gg.setColor(192, 192, 192);
			gg.drawArc(1, 1, 8, 8, 100, 170);
		}

		try {
			checkOn = Image.createImage(resourceClass.getResourceAsStream("/img/cbon.png"));
		} catch (final Exception ex) {
			checkOn = Image.createImage(iconSize, iconSize);
			final Graphics gg = checkOn.getGraphics();
			gg.setColor(0, 0, 0);
			gg.drawRect(0, 0, 10, 10);
			gg.setColor(0, 0, 0);
			gg.drawLine(0, 1, 5, 10);
			gg.drawLine(5, 10, 10, 4);
			gg.setColor(145, 145, 145);
			gg.drawLine(5, 9, 10, 3);
		}

		try {
			checkOff = Image.createImage(resourceClass.getResourceAsStream("/img/cboff.png"));
		} catch (final Exception ex) {
			checkOff = Image.createImage(iconSize, iconSize);
			final Graphics gg = checkOff.getGraphics();
			gg.setColor(145, 145, 145);
			gg.drawRect(0, 0, 10, 10);
		}

	}

	/**
	 * Takes the taller of image and font and adds a third of it, at least 4, rounding the result
	 * up to even. E.g. a font of 16 with no image gives 16 + 5 = 21, which rounds to 22; with both
	 * null the result is 4.
	 */
	public static int rowHeight(final Image img, final Font font) {
		int h = 0;
		int f = 0;
		int r = 0;
		if (img != null)
			h = img.getHeight();
		if (font != null)
			f = font.getHeight();
		if (h > f) {
			r = h;
			h = h / 3;
		} else {
			r = f;
			h = f / 3;
		}
		if (h < 4)
			h = 4;
		r += h;
		if (r % 2 != 0)
			r++;
		return r;

	}

	/**
	 * E.g. h 22 and masterHeight 9 give 22 - 6 - 1 = 15, using integer division.
	 */
	public static int centerOffset(final int h, final int masterHeight) {
		return h - (h - masterHeight) / 2 - masterHeight % 2;
	}

	public static int centerInRow(final int h, final Font font) {
		return centerOffset(h, baselineOffset(font));

	}

	/**
	 * Draws "0" black on white in an image as wide as the glyph and as tall as the baseline
	 * position. It scans rows from the top for the first pixel with zero RGB and returns the
	 * baseline minus that row. A hit on row 0 looks the same as no hit, so scanning goes on.
	 */
	public static int baselineOffset(final Font font) {
		final String test = "0";
		final int w = font.stringWidth(test);
		final int h = font.getBaselinePosition();
		final Image measure = Image.createImage(w, h);
		final Graphics gmeasure = measure.getGraphics();
		gmeasure.setFont(font);
		gmeasure.setColor(0xFFFFFF);
		gmeasure.fillRect(0, 0, w, h);
		gmeasure.setColor(0x000000);
		gmeasure.drawString(test, 0, h, Graphics.LEFT | Graphics.BASELINE);
		int value = 0;
		final int[] row = new int[w];
		int count;
		for (count = 0; count < h; count++) {
			measure.getRGB(row, 0, w, 0, count, w, 1);
			for (int i = 0; i < w; i++) {
				if ((row[i] & 0xffffff) == 0) {
					value = count;
					break;
				}
			}
			if (value != 0) {
				break;
			}
		}
		value = font.getBaselinePosition() - value;
		return value;
	}

}
