/*
 * Checks that resizing a 1000 × 800 all-red photo into a 256 × 256 box writes a thumbnail that
 * keeps the photo's shape and stays red right up to its corner.
 */
package pcloud.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import link.util.system.SystemPaths;
import pcloud.sync2.MetaExtractorLauncher;

class CloudThumbnailResizeTest {

	@Test
	void largePhotoFillsTheWholeThumbnail() throws Exception {
		new File(SystemPaths.dataDir).mkdirs();
		BufferedImage photo = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = photo.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 1000, 800);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(photo, "png", png);

		assertTrue(CloudProvider.resizeThumbnail(new ByteArrayInputStream(png.toByteArray()), 256, 256, "skydrive_thumbtest", "h1"));

		BufferedImage thumbnail = ImageIO.read(new File(MetaExtractorLauncher.getThumbnailPath("skydrive_thumbtest", "h1")));
		// 285 / 228 = 1.25 = 1000 / 800, so the photo's aspect ratio is kept.
		assertEquals(228, thumbnail.getHeight());
		assertEquals(285, thumbnail.getWidth());
		// A pixel 5 px in from the bottom-right corner must still be red, so no border or padding
		// surrounds the scaled photo.
		Color corner = new Color(thumbnail.getRGB(thumbnail.getWidth() - 5, thumbnail.getHeight() - 5));
		assertTrue(corner.getRed() > 200 && corner.getGreen() < 60, "corner is " + corner);
	}
}
