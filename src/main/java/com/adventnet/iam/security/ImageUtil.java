/*
 * Checks image pixel area and sub-image count before decoding, so oversized images are refused
 * early. A Base64 data-URI string, file, stream or ImageInputStream becomes an ImageInputStream,
 * an ImageIO reader is chosen, and each sub-image's width times height is compared to a limit. The
 * checked reader is then either read or just disposed. The BufferedImage methods allow only one
 * sub-image and return the first image, while checkDimensions takes its own limits and only
 * reports success.
 */
package com.adventnet.iam.security;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageUtil {

	private static final Logger LOGGER = Logger.getLogger(ImageUtil.class.getName());
	
	// Default max image dimension check. Area = 6000x6000 in pixels
	public static final long DEFAULT_MAX_IMAGE_AREA_IN_PIXELS = 36000000l;
	public static final int DEFAULT_MAX_SUB_IMAGES = 25;
	
	public static BufferedImage getBufferedImageWithDimensionsCheck(File imgFile) throws IOException
	{
		return getBufferedImageWithDimensionsCheckAPI(imgFile,DEFAULT_MAX_IMAGE_AREA_IN_PIXELS,1);
	}
	
	public static BufferedImage getBufferedImageWithDimensionsCheck(File imgFile,long maxImgAreaInPixels ) throws IOException
	{
		return getBufferedImageWithDimensionsCheckAPI(imgFile,maxImgAreaInPixels,1);
	}
	
	public static BufferedImage getBufferedImageWithDimensionsCheck(String base64URIString) throws IOException
	{
		return getBufferedImageWithDimensionsCheckAPI(base64URIString,DEFAULT_MAX_IMAGE_AREA_IN_PIXELS,1);
	}
	
	public static BufferedImage getBufferedImageWithDimensionsCheck(String base64URIString,long maxImgAreaInPixels) throws IOException
	{
		return getBufferedImageWithDimensionsCheckAPI(base64URIString,maxImgAreaInPixels,1);
	}
	
	/**
	 * The public methods pass a limit of 1 sub-image, so images with more frames are rejected, and
	 * only image 0 is decoded. Afterwards the reader is disposed and its input closed, even when
	 * the caller supplied that ImageInputStream.
	 */
	private static BufferedImage getBufferedImageWithDimensionsCheckAPI(Object imgData, long maxImgAreaInPixels,int imagesLimit) throws IOException
	{
		if(SecurityUtil.isValid(imgData))
		{
			 ImageReader reader = getDimensionsCheckedImageReader(imgData,maxImgAreaInPixels,imagesLimit);
			 if(reader!=null)
			 {
				  try
				  {
					  return reader.read(0);
				  }finally
				  {
					  Object input = reader.getInput();
					  try
					  {
						reader.dispose();
					  }finally
					  {
						  if(input instanceof ImageInputStream)
						  {
							  ((ImageInputStream)input).close();
						  }
						 
					  }
				  }
			 }
		}
		else
		{
			LOGGER.log(Level.SEVERE,"INVALID ARGUMENTS PASSED : Null/Empty value is passed");
			throw new IAMSecurityException("INVALID_ARGUMENT(S)_PASSED");
		}
		// Reached only when the checked reader is null.
		LOGGER.log(Level.SEVERE,"INVALID ARGUMENTS PASSED : Incorrect ImageData value is passed");
		throw new IAMSecurityException("INVALID_ARGUMENT(S)_PASSED");
	}
	
	/**
	 * Returns true once the checks pass, after releasing the reader and its stream; a violation
	 * surfaces as an IAMSecurityException rather than false.
	 */
	public static boolean checkDimensions(Object imgData, long maxImgAreaInPixels,int maxSubImages) throws IOException
	{
		ImageReader reader = getDimensionsCheckedImageReader(imgData,maxImgAreaInPixels,maxSubImages);
		if(reader!=null)
		{
			Object input = reader.getInput();
			try
			{
				reader.dispose();
			}finally
			{
				if(input instanceof ImageInputStream)
				{
					ImageInputStream iis = (ImageInputStream)input;
					iis.close();
				}
			}
			return true;
		}
		return false;
    }
	
	private static ImageReader getDimensionsCheckedImageReader(Object imgData,long maxImgAreaInPixels,int imagesLimit) throws IOException {
		ImageInputStream stream = null;
		if (SecurityUtil.isValid(imgData)) {
			byte[] byteValue = null;
			// A string is accepted only if it contains "base64,"; everything after the first
			// occurrence is decoded, so "data:image/png;base64,AAAA" decodes "AAAA". A string
			// without that marker ends in UnsupportedOperationException.
			if (imgData instanceof String && ((String)imgData).contains("base64,")) {
				// "data:image/png;base64,.*"
				String encodingPrefix = "base64,";
				String value = imgData.toString();
				int contentStartIndex = value.indexOf(encodingPrefix) + encodingPrefix.length();
				byteValue = SecurityUtil.BASE64_DECODE(value.substring(contentStartIndex));
				stream = ImageIO.createImageInputStream(new ByteArrayInputStream(byteValue));
			} else if (imgData instanceof File) {
				stream = ImageIO.createImageInputStream( imgData );
			} else if (imgData instanceof InputStream) {
				stream = ImageIO.createImageInputStream( imgData );
			} else if (imgData instanceof ImageInputStream) {
				stream = (ImageInputStream) imgData;
			} else {
				throw new UnsupportedOperationException();
			}
			// createImageInputStream can return null when no stream provider fits the input; that
			// case falls through to the log and exception below.
			if (stream != null) {
				// A stream created here is owned and closed if checking fails; an ImageInputStream
				// passed in by the caller is left open on failure.
				boolean ownsStream = stream != imgData;
				boolean success = false;
				ImageReader checkedReader = null;
				try {
					checkedReader = checkImageReader(stream, maxImgAreaInPixels, imagesLimit);
					success = true;
					return checkedReader;
				} finally {
					if (!success && ownsStream) {
						stream.close();
					}
				}
			}
			LOGGER.log(Level.SEVERE,"INVALID ARGUMENTS PASSED : Incorrect ImageData value is passed");
		}
		else
		{
			LOGGER.log(Level.SEVERE,"INVALID ARGUMENTS PASSED : Null/Empty value is passed");
		}
		
		throw new IAMSecurityException("INVALID_ARGUMENT(S)_PASSED");
    }
	
    private static ImageReader checkImageReader(ImageInputStream stream, long maxImgAreaInPixels, int imagesLimit) throws IOException {
    	Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
		if (readers.hasNext()) {
			ImageReader reader = readers.next();
			boolean checked = false;
			try {
				// seekForwardOnly is false so earlier images stay reachable, and metadata is
				// ignored; getNumImages(true) may scan the whole stream to count images.
				reader.setInput(stream, false, true);
				int numImages = reader.getNumImages(true);
				// Sub-image count check
				if (numImages > imagesLimit) {
					LOGGER.log(Level.SEVERE,"SUB IMAGES_LIMIT_EXCEEDED : {0} MAX_LIMIT_ALLOWED : {1}",new Object[] {numImages,imagesLimit});
					throw new IAMSecurityException("SUBIMAGES_LIMIT_EXCEEDED");
				}
				for (int imageIndex = 0; imageIndex < numImages; imageIndex++) {
					int width = reader.getWidth(imageIndex);
					int height = reader.getHeight(imageIndex);
					// BigInteger keeps the product exact: 50,000 x 50,000 is 2,500,000,000, which
					// would overflow int multiplication.
					BigInteger imageAreaInPixels = BigInteger.valueOf(width).multiply(BigInteger.valueOf(height));
					// compareTo returns 1 only when the area exceeds the limit, so an area equal
					// to the limit is allowed.
					if(imageAreaInPixels.compareTo(BigInteger.valueOf(maxImgAreaInPixels))==1) {
						LOGGER.log(Level.SEVERE,"IMAGE_DIMENSIONS_EXCEEDED : {0} MAX_DIMENSIONS_ALLOWED : {1}",new Object[] {imageAreaInPixels,maxImgAreaInPixels});
						throw new IAMSecurityException("IMAGE_DIMENSIONS_EXCEEDED");
					}
				}
				checked = true;
				return reader;
			} finally {
				// On any failure the reader is disposed here; on success ownership passes to the
				// caller, who must dispose it.
				if (!checked) {
					reader.dispose();
				}
			}
		}
		// No registered ImageIO reader recognizes the stream's format.
		throw new IAMSecurityException("UNSUPPORTED_IMAGE_FORMAT");
    }
}
