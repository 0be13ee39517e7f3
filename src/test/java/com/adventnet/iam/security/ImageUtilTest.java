/*
 * Checks ImageUtil's dimension-checked decoding from a file and from a base64 data URI, and the
 * error codes that IAMSecurityException carries when an image is too large, has too many frames or
 * is not an image. Every image is generated with ImageIO during the test, so no image files are
 * kept with the tests.
 */
package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageUtilTest {

	@TempDir
	Path dir;

	@Test
	void decodesImagesWithinLimitsFromFileAndDataURI() throws Exception {
		File file = dir.resolve("small.png").toFile();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		// The limit passed is exactly 40 * 30 = 1200 pixels, so an area equal to the limit is
		// accepted.
		assertEquals(40, ImageUtil.getBufferedImageWithDimensionsCheck(file, 40 * 30).getWidth());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
		String uri = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
		assertEquals(8, ImageUtil.getBufferedImageWithDimensionsCheck(uri).getHeight());
	}

	@Test
	void refusesOversizedAreaAndTooManySubImages() throws Exception {
		File file = dir.resolve("wide.png").toFile();
		// 6001 x 6000 is 36,006,000 pixels, which the one-argument form refuses; the one-bit type
		// keeps the written PNG small.
		ImageIO.write(new BufferedImage(6001, 6000, BufferedImage.TYPE_BYTE_BINARY), "png", file);
		assertCode("IMAGE_DIMENSIONS_EXCEEDED", () -> ImageUtil.getBufferedImageWithDimensionsCheck(file));

		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		// Writes three 4 x 4 frames as one GIF sequence, so the stream holds three sub-images.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < 3; i++) {
				writer.writeToSequence(new IIOImage(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED), null, null), null);
			}
			writer.endWriteSequence();
		}
		// Each frame's area of 16 is within the limit of 16, and three frames are within a limit
		// of 3; with a limit of 2 the same bytes are refused.
		assertTrue(ImageUtil.checkDimensions(new ByteArrayInputStream(gif.toByteArray()), 16, 3));
		assertCode("SUBIMAGES_LIMIT_EXCEEDED", () -> ImageUtil.checkDimensions(new ByteArrayInputStream(gif.toByteArray()), 16, 2));
	}

	@Test
	void refusesBadDataURIs() {
		String notImage = "data:image/png;base64," + Base64.getEncoder().encodeToString("plain text".getBytes(StandardCharsets.UTF_8));
		assertCode("UNSUPPORTED_IMAGE_FORMAT", () -> ImageUtil.getBufferedImageWithDimensionsCheck(notImage));
		assertCode("INVALID_ARGUMENT(S)_PASSED", () -> ImageUtil.getBufferedImageWithDimensionsCheck(""));
		// A data URI without ";base64" is not decoded as base64 and throws
		// UnsupportedOperationException instead of an IAMSecurityException code.
		assertThrows(UnsupportedOperationException.class, () -> ImageUtil.getBufferedImageWithDimensionsCheck("data:image/png,iVBORw0KGgo="));
	}

	/**
	 * Passes only when the call throws IAMSecurityException with exactly this error code.
	 */
	private static void assertCode(String code, org.junit.jupiter.api.function.Executable call) {
		assertEquals(code, assertThrows(IAMSecurityException.class, call).getErrorCode());
	}
}
