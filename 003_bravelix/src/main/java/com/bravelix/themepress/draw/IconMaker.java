/*
 * Renders square theme icons. The source image is scaled and recoloured to one colour, using its
 * alpha as a mask. It can then be placed over a filled, optionally rounded field with a stroked
 * border. renderIcon drives the steps through scaleBufferedImage, drawField and drawImage, all
 * centred on an iconSize square, and color parses the hex strings they take.
 */
package com.bravelix.themepress.draw;

import com.bravelix.core.util.BravelixString;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

public class IconMaker {

	/** 6 hex digit colors, with or without a leading "#", or "transparent" */
	protected static Color color(String hexRGB) {
		if ("transparent".equals(hexRGB)) {
			return new Color(0f, 0f, 0f, 0f);
		}
		if (hexRGB.indexOf("#") == 0) {
			hexRGB = hexRGB.substring(1);
		}
		int r = Integer.parseInt(hexRGB.substring(0, 2), 16);
		int g = Integer.parseInt(hexRGB.substring(2, 4), 16);
		int b = Integer.parseInt(hexRGB.substring(4, 6), 16);
		return new Color(r, g, b);
	}
	
	/** All colors must be in HTML hex RGB format */
	public static BufferedImage renderIcon(
		BufferedImage sourceIcon,
		String imageRGB,
		int iconSize,
		int imageSize,
		String fieldRGB,
		int fieldSize,
		int fieldRadius,
		String borderRGB,
		float borderWidth
	) {
		BufferedImage newImage = 
			new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB);
		Graphics2D newImageGraphics = newImage.createGraphics();
		BufferedImage scaledIcon = scaleBufferedImage(sourceIcon, imageSize);
		// Centres the image, e.g. iconSize 48 and imageSize 32 give an offset of 8.
		float offset = (iconSize - imageSize) / 2;
		drawField(newImageGraphics, offset, imageSize, imageRGB, 0, 0);
		// DST_IN keeps the square fill only where the scaled icon is opaque, leaving the icon's
		// shape in imageRGB.
		drawImage(scaledIcon, newImageGraphics, iconSize, imageSize, 
			AlphaComposite.DST_IN);
		newImageGraphics.dispose();
		// A second layer is built only for a coloured field with positive size or a coloured
		// border with positive width.
		if (
			(fieldSize > 0 && BravelixString.isSet(fieldRGB)) || 
			(borderWidth > 0 && BravelixString.isSet(borderRGB))
		) {
			BufferedImage backgroundImage = newImage;
			newImage = new BufferedImage(
				iconSize, iconSize, BufferedImage.TYPE_INT_ARGB);
			newImageGraphics = newImage.createGraphics();
			offset = (iconSize - fieldSize) / 2.0f;
			drawField(newImageGraphics, offset, fieldSize, fieldRGB, fieldRadius, 0);
			if (borderWidth > 0 && BravelixString.isSet(borderRGB)) {
				// Shrinks the border square by borderWidth so the stroke, centred on its path,
				// stays inside the field: fieldSize 40 and width 2 draw a 38 square at offset 5.0.
				fieldSize = (int) (fieldSize - borderWidth);
				offset = (iconSize - fieldSize) / 2.0f;
				drawField(
					newImageGraphics, offset, fieldSize, borderRGB, fieldRadius, borderWidth);
			}
			// The recoloured icon is drawn over the field and border at full iconSize.
			drawImage(backgroundImage, newImageGraphics, iconSize, iconSize, 
				AlphaComposite.SRC_OVER);
			newImageGraphics.dispose();
		}
		return newImage;
	}

	public static void drawField(
		Graphics2D g2d, 
		float offset, 
		int fieldSize, 
		String fieldRGB, 
		int radius,
		float borderWidth
	) {
		if (!BravelixString.isSet(fieldRGB)) {
			return;
		}
		Color fieldColor = color(fieldRGB);
		g2d.setColor(fieldColor);
		// Antialiasing is switched on only for rounded corners, and the hints stay set on g2d for
		// later drawing.
		if (radius > 0) {
			RenderingHints rh = new RenderingHints(
				RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);
			rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHints(rh);
		}
		RoundRectangle2D field = new RoundRectangle2D.Float(
			offset, offset, fieldSize, fieldSize, radius, radius);
		// A positive width strokes the outline instead of filling it.
		if (borderWidth > 0) {
			g2d.setStroke(new BasicStroke(borderWidth));
			g2d.draw(field);
		}
		else {
			g2d.fill(field);
		}
	}

	public static void drawImage(
		BufferedImage img, Graphics2D g2d, int iconSize, int imageSize, int composite
	) {
		// Takes the top-left imageSize square of img and draws it centred at the same size, so no
		// scaling happens here; the composite stays set on g2d afterwards.
		int x = (iconSize - imageSize) / 2;
		int y = (iconSize - imageSize) / 2;
		int dx1 = x;
		int dy1 = y;
		int dx2 = x + imageSize;
		int dy2 = y + imageSize;

		int sx1 = 0;
		int sy1 = 0;
		int sx2 = sx1 + imageSize;
		int sy2 = sy1 + imageSize;

		AlphaComposite compositor = AlphaComposite.getInstance(composite, 1.0f);
		g2d.setComposite(compositor);
		g2d.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
	}

	public static BufferedImage scaleBufferedImage(BufferedImage img, int imageSize) {
		// Scales to an imageSize square without keeping the aspect ratio, then copies it into an
		// ARGB image so transparency is kept.
		Image resizedImage = img.getScaledInstance(imageSize, imageSize,
				Image.SCALE_SMOOTH);
		BufferedImage dimg = new BufferedImage(imageSize, imageSize,
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2d = dimg.createGraphics();
		g2d.drawImage(resizedImage, 0, 0, null);
		g2d.dispose();

		return dimg;
	}
	
	public static final String TRANSPARENT_COLOR = "transparent";
	
	/**
	 * Opacity is a percentage from 0 to 100 inclusive.
	 */
	public static boolean isValid(String color, int opacity) {
		return BravelixString.isSet(color) && opacity >= 0 && opacity <= 100;
	}
}
