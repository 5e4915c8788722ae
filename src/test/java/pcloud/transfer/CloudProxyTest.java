/*
 * Checks that a file held in each storage is served through the program. It is served in full
 * under /contents/doc/<hash>?peerId=<peer id>, as a byte range with 206, and by HEAD with its
 * length and type. For box it is also served through the externalService play path, with both GET
 * and HEAD.
 */
package pcloud.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import pcloud.sync.CloudStandIns;

class CloudProxyTest {

	static HttpURLConnection open(String method, String path) throws Exception {
		// Opens a request to the program's HTTP port on loopback; nothing is sent until the
		// response is asked for.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:16716" + path).openConnection();
		c.setRequestMethod(method);
		return c;
	}

	@Test
	void cloudFileIsStreamedThroughTheContentsPathAndPlayAndHeadTellsItsSize() throws Exception {
		try (CloudStandIns clouds = new CloudStandIns(Files.createTempDirectory("cloud-proxy").toFile())) {
			// 200000 bytes cycling from a to z, so each 26-byte run that starts at a multiple of
			// 26 is the whole alphabet.
			byte[] text = new byte[200000];
			for (int i = 0; i < text.length; i++) {
				text[i] = (byte) ('a' + i % 26);
			}
			for (String sp : CloudStandIns.PROVIDERS) {
				clouds.put(sp, "Documents/notes.txt", text);
			}
			clouds.start();
			CloudStandIns.waitUntil(() -> clouds.listedForAll("Documents/notes.txt", true), 60);

			for (String sp : CloudStandIns.PROVIDERS) {
				String[] row = clouds.row(sp, CloudStandIns.path(sp, "Documents/notes.txt"));
				HttpURLConnection get = open("GET", "/contents/doc/" + row[1] + "?peerId=" + row[0]);
				assertEquals(200, get.getResponseCode(), sp);
				assertArrayEquals(text, get.getInputStream().readAllBytes(), sp);
			}
			String[] row = clouds.row("box", CloudStandIns.path("box", "Documents/notes.txt"));
			HttpURLConnection range = open("GET", "/contents/doc/" + row[1] + "?peerId=" + row[0]);
			// Bytes 26 to 51 inclusive are 26 bytes starting where 26 % 26 = 0, so the answer is
			// exactly a to z.
			range.setRequestProperty("Range", "bytes=26-51");
			assertEquals(206, range.getResponseCode());
			assertEquals("abcdefghijklmnopqrstuvwxyz", new String(range.getInputStream().readAllBytes()));
			HttpURLConnection head = open("HEAD", "/contents/doc/" + row[1] + "?peerId=" + row[0]);
			head.setRequestProperty("getcontentfeatures.dlna.org", "1");
			assertEquals(200, head.getResponseCode());
			assertEquals("200000", head.getHeaderField("Content-Length"));
			assertEquals("text/plain", head.getHeaderField("Content-Type"));

			HttpURLConnection play = open("GET", "/api/pCloud/externalService/play?SPName=box&ID=" + row[1] + "&Name=notes.txt");
			assertEquals(200, play.getResponseCode());
			assertArrayEquals(text, play.getInputStream().readAllBytes());
			// The HEAD form of play carries the size in its query and reports it back as
			// Content-Length.
			HttpURLConnection playHead = open("HEAD", "/api/pCloud/externalService/play?SPName=box&ID=" + row[1] + "&Name=notes.txt&Size=200000");
			assertEquals(200, playHead.getResponseCode());
			assertEquals("200000", playHead.getHeaderField("Content-Length"));
		}
	}
}
