/*
 * Checks that the running program lists a photo and a text file from each of the six storages in
 * its media library, with a thumbnail for every photo. It then checks that, after a restart, the
 * program drops the text files deleted from the storages and keeps the photos.
 */
package pcloud.sync;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CloudLibrarySyncTest {

	@Test
	void filesOfEachStorageAreListedWithThumbnailsAndRemovedWhenGone() throws Exception {
		try (CloudStandIns clouds = new CloudStandIns(Files.createTempDirectory("cloud-sync").toFile())) {
			for (String sp : CloudStandIns.PROVIDERS) {
				clouds.put(sp, "Photos/beach.jpg", CloudStandIns.PHOTO);
				clouds.put(sp, "Documents/notes.txt", "notes".getBytes(StandardCharsets.UTF_8));
			}
			clouds.start();
			CloudStandIns.waitUntil(() -> {
				try {
					for (String sp : CloudStandIns.PROVIDERS) {
						String[] photo = clouds.row(sp, CloudStandIns.path(sp, "Photos/beach.jpg"));
						// Each storage's thumbnail lies at home/thumbnail/<PeerId>/<Hash>.jpg,
						// built from the first two columns of the photo's row.
						if (photo == null || clouds.row(sp, CloudStandIns.path(sp, "Documents/notes.txt")) == null
								|| !new File(clouds.home, "thumbnail/" + photo[0] + "/" + photo[1] + ".jpg").isFile()) {
							return false;
						}
					}
					return true;
				} catch (Exception e) {
					return false;
				}
			}, 60);
			// The text files are deleted while the program is stopped, so their removal must be
			// found at the next start.
			clouds.stop();

			for (String sp : CloudStandIns.PROVIDERS) {
				assertTrue(clouds.file(sp, "Documents/notes.txt").delete());
			}
			clouds.start();
			CloudStandIns.waitUntil(() -> clouds.listedForAll("Documents/notes.txt", false), 60);
			for (String sp : CloudStandIns.PROVIDERS) {
				assertNotNull(clouds.row(sp, CloudStandIns.path(sp, "Photos/beach.jpg")), sp);
				assertNull(clouds.row(sp, CloudStandIns.path(sp, "Documents/notes.txt")), sp);
			}
		}
	}
}
