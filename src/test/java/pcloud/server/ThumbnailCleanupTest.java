/*
 * Records media hash1 for one peer in MediaDao, writes the thumbnails hash1.jpg and hash2.jpg
 * under data/thumbnail/<peer>, runs ThumbnailCleanupTask once and checks that only the thumbnail
 * whose hash has a media row is left.
 */
package pcloud.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import link.util.system.SystemConfig;

import org.junit.jupiter.api.Test;

import pcloud.dao.MediaDao;
import pcloud.dao.TypedMap;

class ThumbnailCleanupTest {

	@Test
	void thumbnailsWithoutMediaAreRemoved() throws Exception {
		String peerId = "PEERTHUMB1";
		MediaDao.getInstance(peerId).upsertMedia(peerId, "hash1", new TypedMap());

		File dir = new File(SystemConfig.dataPath + File.separator + "thumbnail" + File.separator + peerId);
		dir.mkdirs();
		File kept = new File(dir, "hash1.jpg");
		File orphan = new File(dir, "hash2.jpg");
		Files.write(kept.toPath(), new byte[] { 1 });
		Files.write(orphan.toPath(), new byte[] { 1 });

		new ThumbnailCleanupTask().run();

		assertTrue(kept.exists());
		assertFalse(orphan.exists());
	}
}
