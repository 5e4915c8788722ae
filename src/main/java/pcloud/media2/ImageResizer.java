/*
 * Downscales, optionally rotates and re-encodes images from a file URL, a stream or a file, and
 * writes them to a servlet response, a stream or a timestamped file in an output folder. Each
 * public entry point passes the decoded image through scaleToFit and, for a nonzero angle, through
 * rotate. Each may skip resizing when the source is already small enough. An instance is a Jetty
 * file resource over a temporary file, which release deletes.
 */
package pcloud.media2;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.HttpServletResponse;

import link.util.image.ImageType;
import org.eclipse.jetty.util.resource.FileResource;
import org.imgscalr.Scalr;
import org.imgscalr.Scalr.Mode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageResizer extends FileResource {
	private static Logger log = LoggerFactory.getLogger(ImageResizer.class);

	public ImageResizer() throws IOException, URISyntaxException {
		super(File.createTempFile("resized", ".img").toURI().toURL());
	}

	/**
	 * Streams a downscaled image to the response. Subsampling during decode shrinks the raster
	 * before scaleToFit runs, so a large source is not decoded at full size. The output folder
	 * must exist, or URISyntaxException is thrown before the image is opened.
	 */
	public static void writeResizedImage(URL imageUrl, int width, int height, ImageType format, String outPutPath, String tempFileName,
			double angle, HttpServletResponse response) throws IOException, URISyntaxException {
		ImageReadParam param;
		ImageInputStream iis = null;
		BufferedImage resizedImage = null;
		ImageReader reader = null;
		log.info("ResizeImage URL: " + imageUrl.toString());
		log.debug("Width x Height:" + width + " x " + height);
		try {
			File outPutDirectory = new File(outPutPath);

			if (!(outPutDirectory.isDirectory() && outPutDirectory.exists())) {
				throw new URISyntaxException(outPutPath, "Not a Folder or Not Exist");
			}

			iis = new FileImageInputStream(new File(imageUrl.toURI()));

			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);

			if (!readers.hasNext())
				throw new IOException("No reader available for supplied image stream.");
			reader = readers.next();
			reader.setInput(iis);

			final int IMG_WIDTH = reader.getWidth(0);
			final int IMG_HEIGHT = reader.getHeight(0);

			param = reader.getDefaultReadParam();

			// Both divisions round down and the smaller one is used, so each subsampled side stays
			// at least as large as its target. Example: 4000x3000 into 400x400 gives 10 and 7, so
			// subsampling is 7 and the image decodes at 572x429.
			final int divideWidth = IMG_WIDTH / width;
			final int divideHeight = IMG_HEIGHT / height;

			// subsampling must be at least 1 for images smaller than the target
			final int subsampling = Math.max(1, divideWidth <= divideHeight ? divideWidth : divideHeight);

			param.setSourceSubsampling(subsampling, subsampling, 0, 0);

			BufferedImage subsampledImg = reader.read(0, param);
			double subRatioW = 0, subRatioH = 0;

			if (subsampledImg != null) {
				subRatioW = (double) subsampledImg.getWidth() / width;
				subRatioH = (double) subsampledImg.getHeight() / height;

				// Reached when the source is smaller than the target on both sides, e.g. 300x200
				// for 400x400, and the angle is a multiple of 360; the image is then written as
				// decoded. iis is set to null so the finally block does not close it again.
				if (subRatioW < 1 && subRatioH < 1 && angle % 360 == 0) {
					ImageIO.write(subsampledImg, format.toString(), response.getOutputStream());
					reader.dispose();
					iis.close();
					iis = null;
					return;
				}

				resizedImage = scaleToFit(subsampledImg, width, height);
				subsampledImg.flush();
			}

			if (angle != 0 && resizedImage != null)
				resizedImage = rotate(resizedImage, angle);

			ImageIO.write(resizedImage, format.toString(), response.getOutputStream());
		} finally {
			if (resizedImage != null) {
				resizedImage.flush();
			}

			if (reader != null) {
				reader.dispose();
			}

			if (iis != null) {
				iis.close();
			}
		}
	}

	/**
	 * Returns false when ImageIO has no decoder for the input, and true after writing.
	 */
	public static boolean resizeStream(InputStream in, OutputStream out, int width, int height, ImageType format, double angle)
			throws IOException {

		BufferedImage img;

		log.debug("Width x Height:" + width + " x " + height);
		
		img = ImageIO.read(in);
		if (img == null)
			return false;
		img = scaleToFit(img, width, height);

		if (angle != 0)
			img = rotate(img, angle);
		ImageIO.write(img, format.name(), out);

		return true;
	}

	private static BufferedImage rotate(BufferedImage img, double angle) {

		BufferedImage rotImg;
		AffineTransform at;
		Graphics2D graphic;

		// Negates the angle and folds it into [0, 360): 90 becomes 270, -90 becomes 90 and 450
		// becomes 270.
		angle = -angle % 360;

		if (angle < 0.0)
			angle += 360.0d;

		final int w = img.getWidth();
		final int h = img.getHeight();
		int newWidth = w, newHeight = h;

		if ((angle >= 90.0 && angle < 180.0) || (angle >= 270.0 && angle < 360.0)) {
			newWidth = h;
			newHeight = w;
		}

		// BufferedImage's constructor rejects TYPE_CUSTOM, so such sources are drawn onto an ARGB
		// canvas.
		rotImg = new BufferedImage(newWidth, newHeight,
				img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());

		graphic = rotImg.createGraphics();
		at = new AffineTransform();

		if (0 == angle % 180.0) {
			at.rotate(Math.toRadians(angle), img.getWidth() / 2, img.getHeight() / 2);
		} else {
			// Other angles turn about the origin and then shift back into the canvas, with the
			// translate acting on the source first: at 90, (x, y) goes to (h - y, x), filling the
			// h by w canvas; at 270 it goes to (y, w - x).
			at.rotate(Math.toRadians(angle));
			if ((angle > 0) && (angle <= 90))
				at.translate(0, -h);
			else if ((angle > 90) && (angle <= 180))
				at.translate(-w, -h);
			else
				// angle > 180
				at.translate(-w, 0);
		}

		graphic.drawImage(img, at, null);

		// Must flush the old image
		graphic.dispose();
		img.flush();

		return rotImg;
	}

	/**
	 * Builds outPutPath/fileName_<millis>, adding a separator only when one is missing; if that
	 * path exists, the first free suffix _0, _1, … is appended. No file is created here.
	 */
	private static File makeTimestampedFile(String outPutPath, String fileName) {
		StringBuilder builder;

		builder = new StringBuilder(outPutPath);
		if (!outPutPath.endsWith(File.separator))
			builder.append(File.separator);
		builder.append(fileName).append("_");
		builder.append(System.currentTimeMillis());
		if (new File(builder.toString()).exists()) {
			for (int i = 0; i < Integer.MAX_VALUE; i++) {
				if (!new File(builder.toString() + "_" + i).exists()) {
					builder.append("_").append(i);
					break;
				}
			}
		}

		return new File(builder.toString());
	}

	@Override
	public synchronized void release() {
		delete();
		super.release();
	}

	/**
	 * Returns a file in outPutPath that holds the result. When no shrink or turn is needed, the
	 * source is moved there unchanged, which consumes fileContent; otherwise a scaled and rotated
	 * copy is written and fileContent stays where it is.
	 */
	public static File resizeFile(File fileContent, int width, int height, ImageType format, String outPutPath, String tempFileName,
			double angle) throws IOException, URISyntaxException {
		BufferedImage sourceImg;
		File outPutDirectory;

		outPutDirectory = new File(outPutPath);
		File tmpFile = makeTimestampedFile(outPutPath, tempFileName);
		if (outPutDirectory.isDirectory() && outPutDirectory.exists()) {

			sourceImg = ImageIO.read(fileContent);

			BufferedImage resizedImage = null;
			double ratioWidth = 0.0, ratioHeight = 0.0;

			if (sourceImg != null) {
				ratioWidth = (double) width / sourceImg.getWidth();
				ratioHeight = (double) height / sourceImg.getHeight();

				// The file is kept as is when the angle is a multiple of 360 and either a target
				// side reaches its source side, or one side shrinks to no less than half while a
				// target side is at most 256. Example: 400x300 into 200x200 gives ratios 0.5 and
				// 0.67 with width 200, so the file is moved.
				if (angle % 360 == 0
						&& (ratioWidth >= 1 || ratioHeight >= 1 || ((ratioWidth >= 0.5 || ratioHeight >= 0.5) && (width <= 256 || height <= 256)))) {
					sourceImg.flush();
					if (!fileContent.renameTo(tmpFile))
						throw new IOException("Unable to move image to " + tmpFile.getPath());
					return tmpFile;
				}

				resizedImage = scaleToFit(sourceImg, width, height);

				if (angle != 0)
					resizedImage = rotate(resizedImage, angle);

				ImageIO.write(resizedImage, format.toString(), tmpFile);

				sourceImg.flush();
			} else {
				throw new IOException("Unable to decode image: " + fileContent.getPath());
			}
		} else {
			throw new URISyntaxException(outPutPath, "Not a Folder or Not Exist");
		}

		return tmpFile;
	}

	/**
	 * Returns the very same object when either target side reaches its source side. Otherwise
	 * Scalr fits to width when the width ratio is the larger one, and to height when it is not:
	 * 800x400 into 200x200 gives 0.25 and 0.5, so height is fitted.
	 */
	private static BufferedImage scaleToFit(BufferedImage sourceImg, int width, int height) {
		BufferedImage resizedImage = null;
		double ratioWidth;
		double ratioHeight;
		int sourceWidth = sourceImg.getWidth();
		int sourceHeight = sourceImg.getHeight();

		ratioWidth = (double) width / sourceWidth;
		ratioHeight = (double) height / sourceHeight;

		if (ratioWidth >= 1 || ratioHeight >= 1) {
			// 하나라도 1보다 크거나 같으면 그냥 원본을 내보냄
			return sourceImg;
		}

		if (ratioWidth >= ratioHeight)
			resizedImage = Scalr.resize(sourceImg, Mode.FIT_TO_WIDTH, width, height);
		else
			resizedImage = Scalr.resize(sourceImg, Mode.FIT_TO_HEIGHT, width, height);

		return resizedImage;
	}
}
