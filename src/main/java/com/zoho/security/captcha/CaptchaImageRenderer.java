/*
 * Draws the image of a challenge text with java.awt (headless): each character in its own font,
 * size, colour and tilt, over a noisy background crossed by curves, written as PNG.
 */
package com.zoho.security.captcha;

import com.zoho.security.captcha.error.CaptchaErrorCode;
import com.zoho.security.captcha.error.CaptchaException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;

final class CaptchaImageRenderer {

	static {
		// The agent draws off-screen only; never look for a display.
		if (System.getProperty("java.awt.headless") == null) {
			// An explicit setting of java.awt.headless, true or false, is left as it is; this runs
			// once, when the class loads, before any image is drawn.
			System.setProperty("java.awt.headless", "true");
		}
	}

	private static final String[] FONT_NAMES = { Font.SANS_SERIF, Font.SERIF, Font.MONOSPACED };

	private static final int CHARACTER_WIDTH = 32;

	private static final int HEIGHT = 64;

	private final SecureRandom random = new SecureRandom();

	byte[] render(String text) throws CaptchaException {
		// Each character gets a 32-pixel cell, plus a 16-pixel margin on each side; six characters
		// give 6 * 32 + 32 = 224 pixels.
		int width = CHARACTER_WIDTH * text.length() + 32;
		BufferedImage image = new BufferedImage(width, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(new Color(235 + random.nextInt(20), 235 + random.nextInt(20), 235 + random.nextInt(20)));
			g.fillRect(0, 0, width, HEIGHT);
			// One speckle per 40 pixels: at 224 by 64 that is 14336 / 40 = 358 speckles, some of
			// which may land on the same pixel.
			for (int i = 0; i < width * HEIGHT / 40; i++) {
				image.setRGB(random.nextInt(width), random.nextInt(HEIGHT), lightColor().getRGB());
			}
			for (int i = 0; i < 4; i++) {
				g.setColor(lightColor());
				g.setStroke(new BasicStroke(1f + random.nextFloat()));
				g.drawLine(random.nextInt(width), random.nextInt(HEIGHT), random.nextInt(width), random.nextInt(HEIGHT));
			}
			int x = 16;
			for (char c : text.toCharArray()) {
				// Every character is bold, about half of them also italic, at 32 to 39 points.
				Font font = new Font(FONT_NAMES[random.nextInt(FONT_NAMES.length)], random.nextBoolean() ? Font.BOLD : Font.BOLD | Font.ITALIC,
						32 + random.nextInt(8));
				AffineTransform saved = g.getTransform();
				// Baselines vary from 37 to 46, and the rotation below stays within 0.3 radians
				// either way.
				int baseline = 42 + random.nextInt(10) - 5;
				g.translate(x + random.nextInt(5), baseline);
				g.rotate((random.nextDouble() - 0.5) * 0.6);
				g.setFont(font);
				g.setColor(darkColor());
				g.drawString(String.valueOf(c), 0, 0);
				// Restoring the saved transform keeps each character's shift and tilt from piling
				// onto the next one.
				g.setTransform(saved);
				x += CHARACTER_WIDTH;
			}
			// Two curves across the text, thin enough to leave it readable.
			for (int i = 0; i < 2; i++) {
				g.setColor(darkColor());
				g.setStroke(new BasicStroke(1.5f));
				// The curves enter and leave at heights 16 to 47, inside the band the text
				// occupies.
				g.draw(new CubicCurve2D.Float(0, 16 + random.nextInt(32), width / 3f, random.nextInt(HEIGHT), 2 * width / 3f, random.nextInt(HEIGHT),
						width, 16 + random.nextInt(32)));
			}
		} finally {
			// Disposing in finally frees the graphics context even when drawing throws.
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// ImageIO.write answers false, rather than throwing, when no writer handles the
			// format.
			if (!ImageIO.write(image, "png", out)) {
				throw new CaptchaException(CaptchaErrorCode.CAPTCHA_IMAGE_GENERATION_FAILED, "No PNG writer available");
			}
		} catch (IOException e) {
			throw new CaptchaException(CaptchaErrorCode.CAPTCHA_IMAGE_GENERATION_FAILED, e);
		}
		return out.toByteArray();
	}

	private Color lightColor() {
		// Noise channels run 150 to 239 and text channels 0 to 109, so the glyphs stay darker than
		// the speckles and the background.
		return new Color(150 + random.nextInt(90), 150 + random.nextInt(90), 150 + random.nextInt(90));
	}

	private Color darkColor() {
		return new Color(random.nextInt(110), random.nextInt(110), random.nextInt(110));
	}
}
