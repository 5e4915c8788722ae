/*
 * Fills the cache with 12 transcoded videos and stops the program. It then rewrites the saved
 * cache metadata so every entry looks idle for over ten minutes, with the first video oldest, and
 * restarts the program on the same home. The twelfth video is replayed and must come from cache
 * without a new transcode. The first video's output folder must then disappear while the other
 * eleven stay.
 */
package pcloud.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pcloud.endpoint.SignedInLibrary.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pcloud.endpoint.SignedInLibrary;
import pcloud.server.RunningProgram;
import pcloud.signin.SignInStandIns;

/**
 * The transcode cache of /contents/video is kept across a restart of the program, and once it holds more unused
 * entries than its limit (10) the cache manager removes the least recently used one.
 */
class StreamCacheRestartTest {

	@AfterEach
	void stopProgram() throws Exception {
		SignedInLibrary.stop();
	}

	/**
	 * Output folders are named after the file id and an underscore; listFiles gives null if
	 * home/hls is not a folder.
	 */
	private static File[] outputDirs(File home, String id) {
		return new File(home, "hls").listFiles((d, name) -> name.startsWith(id + "_"));
	}

	@Test
	void theCacheIsKeptAcrossARestartAndEvictedPastItsLimit() throws Exception {
		SignedInLibrary.start();
		List<String> ids = new ArrayList<String>();
		File home = program.home;
		for (int i = 0; i < 12; i++) {
			String id = libraryFile("Videos", "cached" + i + ".mp4", 6);
			ids.add(id);
			assertEquals("200 ", http("PUT", "/contents/video/" + id + ".m3u8?resolution=320x240", null, null));
			// Waits up to 100 × 200 ms, about 20 seconds, for exactly one output folder holding
			// ConcatenatedTS.ts.
			for (int n = 0; n < 100 && !(outputDirs(home, id).length == 1 && new File(outputDirs(home, id)[0], "ConcatenatedTS.ts").isFile()); n++) {
				Thread.sleep(200);
			}
			assertTrue(new File(outputDirs(home, id)[0], "ConcatenatedTS.ts").isFile(), id);
		}
		Thread.sleep(500);
		program.close();

		// as if the first eleven had not been played for a while, the oldest first
		File meta = new File(home, "cache_mata.txt");
		Hashtable<?, ?> entries;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(meta))) {
			entries = (Hashtable<?, ?>) in.readObject();
		}
		assertEquals(12, entries.size());
		long now = System.currentTimeMillis();
		for (Object value : entries.values()) {
			CacheEntry entry = (CacheEntry) value;
			// Access time becomes now minus 600 s minus (12 − index) s: index 0 gets 612 s ago and
			// index 11 gets 601 s ago, so the first video is least recently used.
			entry.setAccessTime(now - 600000 - (12 - ids.indexOf(entry.getFileId())) * 1000L);
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(meta))) {
			out.writeObject(entries);
		}

		// Restarts on the same home, so the rewritten metadata file is the one loaded.
		SignedInLibrary.program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST);
		SignedInLibrary.signIn();
		String last = ids.get(11);
		String playlist = http("GET", "/contents/video/" + last + ".m3u8?serviceType=live&resolution=320x240&peerId=phone-9", null, null);
		assertTrue(playlist.startsWith("200 #EXTM3U") && playlist.contains("#EXT-X-ENDLIST"), playlist);
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences;
		// a single one means only the first fill transcoded cached11.mp4.
		assertEquals(1, transcoderLog().split("cached11.mp4", -1).length - 1, transcoderLog());

		// Polls up to 160 seconds for the first video's folder to go, then checks that all other
		// folders remain.
		for (int n = 0; n < 160 && outputDirs(home, ids.get(0)).length > 0; n++) {
			Thread.sleep(1000);
		}
		assertEquals(0, outputDirs(home, ids.get(0)).length);
		for (int i = 1; i < 12; i++) {
			assertEquals(1, outputDirs(home, ids.get(i)).length, ids.get(i));
		}
	}
}
