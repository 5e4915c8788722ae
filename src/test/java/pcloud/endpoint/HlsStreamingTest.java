/*
 * Every test runs against one program that SignedInLibrary starts once, so clips, the transcoder
 * log and transcoder use carry over between tests. Each test therefore makes a clip under its own
 * name, and the log checks can count per file. Playlists are read through uris. Segments are
 * fetched by turning their forward URLs into local /contents paths and are checked with ffprobe.
 * Background work is awaited by polling until the expected answer appears.
 */
package pcloud.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pcloud.endpoint.SignedInLibrary.*;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pcloud.signin.SignInStandIns;

/**
 * HLS streaming and the music queue of a signed-in program, on videos and a song of the user's library (made with
 * ffmpeg), through /contents/video and /contents/music.
 */
class HlsStreamingTest {
	@BeforeAll
	static void startSignedIn() throws Exception {
		SignedInLibrary.start();
	}

	@AfterAll
	static void stopProgram() throws Exception {
		SignedInLibrary.stop();
	}

	@Test
	void livePlaylistOfALibraryVideoHasPlayableSegments() throws Exception {
		String id = libraryFile("Videos", "live.mp4", 12);
		String playlist = http("GET", "/contents/video/" + id + ".m3u8?serviceType=live&resolution=320x240&peerId=phone-1", null, null);
		assertTrue(playlist.startsWith("200 #EXTM3U"), playlist);
		List<String> uris = uris(playlist);
		assertTrue(uris.size() >= 2, playlist);
		// A live playlist's first segment points at the forward path of the program's own peer id
		// and carries profile 320x240_400 and the requesting peerId.
		assertTrue(uris.get(0).startsWith("http://localhost:16716/api/pCloud/forward/" + SignInStandIns.PEER + "/contents/video/" + id
				+ "/0_00000000.ts?profile=320x240_400&peerId=phone-1"), playlist);
		for (int i = 0; i < uris.size(); i++) {
			File segment = new File(dir, "live" + i + ".ts");
			// Cutting everything before /contents/ turns the forwarded URL into a local request on
			// this program; the body goes to the segment file.
			assertEquals("200", http("GET", uris.get(i).replaceFirst(".*/contents/", "/contents/"), null, segment));
			assertTrue(probe(segment).contains("format_name=mpegts"), probe(segment));
		}
	}

	@Test
	void aTranscodeStartedAheadServesThePlaylistFromTheCache() throws Exception {
		String id = libraryFile("Videos", "ahead.mp4", 12);
		// A PUT with no serviceType starts transcoding ahead and answers 200 with an empty body.
		assertEquals("200 ", http("PUT", "/contents/video/" + id + ".m3u8?resolution=320x240", null, null));
		// Polls up to 100 times at 200 ms, about 20 s, until the transcoder log names the file.
		for (int i = 0; i < 100 && !transcoderLog().contains("ahead.mp4"); i++) {
			Thread.sleep(200);
		}
		assertTrue(transcoderLog().contains("ahead.mp4"), transcoderLog());
		String playlist = "";
		// Waits up to about 30 s for the end-list tag, the sign that the ahead transcode has
		// finished.
		for (int i = 0; i < 100 && !playlist.contains("#EXT-X-ENDLIST"); i++) {
			Thread.sleep(300);
			playlist = http("GET", "/contents/video/" + id + ".m3u8?serviceType=live&resolution=320x240&peerId=phone-2", null, null);
		}
		assertTrue(playlist.startsWith("200 #EXTM3U") && playlist.contains("#EXT-X-ENDLIST"), playlist);
		assertEquals(3, uris(playlist).size(), playlist);
		// Splitting with limit -1 gives one more piece than there are matches, so the result is 1
		// only if the file was transcoded once: the GET reused the ahead work instead of starting
		// again.
		assertEquals(1, transcoderLog().split("ahead.mp4", -1).length - 1, transcoderLog());
	}

	@Test
	void vodPlaylistCoversTheWholeDurationAndASegmentFarIntoItIsTranscodedBySeeking() throws Exception {
		String id = libraryFile("Videos", "vod.mp4", 58);
		String playlist = http("GET", "/contents/video/" + id + ".m3u8?serviceType=vod&resolution=320x240&peerId=phone-3", null, null);
		assertTrue(playlist.startsWith("200 #EXTM3U") && playlist.contains("#EXT-X-ENDLIST"), playlist);
		// A 58 s clip at 5 s per segment gives 11 full segments covering 55 s plus a 3 s tail, so
		// 12 URIs in all.
		assertEquals(11, playlist.split("#EXTINF:5,\n", -1).length - 1, playlist);
		assertTrue(playlist.contains("#EXTINF:3,\n"), playlist);
		List<String> uris = uris(playlist);
		assertEquals(12, uris.size(), playlist);
		// Index 11 is that 3 s tail, numbered 00000011.
		assertTrue(uris.get(11).contains("/contents/video/" + id + "/00000011.ts?profile=320x240_400&peerId=phone-3"), playlist);
		File segment = new File(dir, "vod11.ts");
		assertEquals("200", http("GET", uris.get(11).replaceFirst(".*/contents/", "/contents/"), null, segment));
		assertTrue(probe(segment).contains("format_name=mpegts"), probe(segment));
		// Segment 11 starts at 11 × 5 s = 55 s, and the log must show a seek there instead of
		// encoding from the start.
		assertTrue(transcoderLog().contains("seek to 55000 ms"), transcoderLog());
	}

	@Test
	void sessionQueriesAnswerBusyWhileTheTranscodersAreAllInUse() throws Exception {
		String first = libraryFile("Videos", "busy1.mp4", 20);
		String second = libraryFile("Videos", "busy2.mp4", 20);
		// An unknown file id gets 400 with an empty body, and while no transcode runs, phone-4's
		// session query is OK.
		assertEquals("400 ", http("GET", "/contents/video/nosuchfile/session?resolution=320x240&peerId=phone-4", null, null));
		assertEquals("200 {\"result\":\"OK\"}", http("GET", "/contents/video/sessions/phone-4", null, null));
		assertEquals("200 ", http("PUT", "/contents/video/" + first + ".m3u8?resolution=320x240", null, null));
		assertEquals("200 ", http("PUT", "/contents/video/" + second + ".m3u8?resolution=320x240", null, null));
		// After these two ahead transcodes, phone-4 is answered BUSY for its sessions and for a
		// new session.
		assertEquals("200 {\"result\":\"BUSY\"}", http("GET", "/contents/video/sessions/phone-4", null, null));
		assertEquals("200 {\"result\":\"BUSY\"}",
				http("GET", "/contents/video/" + first + "/session?resolution=320x240&peerId=phone-4", null, null));
		// The program's own peer id still gets OK for the same file while phone-4 gets BUSY.
		assertEquals("200 {\"result\":\"OK\"}",
				http("GET", "/contents/video/" + first + "/session?resolution=320x240&peerId=" + SignInStandIns.PEER, null, null));
		assertEquals("200 {\"result\":\"BUSY\"}", http("POST",
				"/contents/video/sessions/reset?resolution=320x240&peerId=phone-4", "[\"" + first + "\",\"" + second + "\"]", null));
		String status = "";
		// Polls up to about 30 s until the transcoders free up and phone-4 is OK again.
		for (int i = 0; i < 100 && !status.contains("OK"); i++) {
			Thread.sleep(300);
			status = http("GET", "/contents/video/sessions/phone-4", null, null);
		}
		assertEquals("200 {\"result\":\"OK\"}", status);
	}

	@Test
	void aSongIsTranscodedToM4aThroughTheQueueAndFoundAfterwards() throws Exception {
		String id = libraryFile("Music", "song.mp3", 3);
		// Before anything is queued the m4a is not found; the PUT queues it and answers 204 with
		// no body.
		assertEquals("404 ", http("GET", "/contents/music/" + id + ".m4a", null, null));
		assertEquals("204 ", http("PUT", "/contents/music/" + id + ".m4a", null, null));
		File song = new File(dir, "song.m4a");
		String status = "";
		// With a target file, http returns only the status, so the loop compares against "200".
		for (int i = 0; i < 100 && !status.equals("200"); i++) {
			Thread.sleep(300);
			status = http("GET", "/contents/music/" + id + ".m4a", null, song);
		}
		assertEquals("200", status);
		assertTrue(probe(song).contains("format_name=mov,mp4,m4a"), probe(song));
		// The transcoded song also stays in the program home under music/<id>.m4a.
		assertTrue(new File(program.home, "music/" + id + ".m4a").isFile());
	}
}
