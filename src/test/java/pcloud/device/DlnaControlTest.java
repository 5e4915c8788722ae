/*
 * Generates a 10-second test video and a 5-second tone with ffmpeg and starts DLNA devices serving
 * them. It then starts and signs in the program once for all tests and waits until the renderer
 * and server appear in its lists. Tests drive the AllShare web app through call, which adds the
 * key read from the program's home to DMS paths. They check the effect on the renderer and server
 * objects or on the JSON the app returns. The devices and program stay up across tests, so each
 * test that plays something first sets its own queue.
 */
package pcloud.device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pcloud.server.RunningProgram;
import pcloud.signin.SignInStandIns;
import standin.dlna.DlnaDevices;
import standin.dlna.MediaServer;
import standin.dlna.UpnpDevice;

/** DLNA control through the AllShareFWK web app of the started program, against the stand-in renderer and server */
class DlnaControlTest {
	private static final String BASE = "http://127.0.0.1:16716/api/pCloud/AllShare/";
	private static File media;
	private static DlnaDevices devices;
	private static RunningProgram program;
	private static SignInStandIns standIns;
	/**
	 * Read from home/api.key after the first DMS/list call; while null, call sends no key header.
	 */
	private static String key;
	/**
	 * UDNs of the renderer and server, used in request paths and to find their list entries.
	 */
	private static String dmr, dms;

	@BeforeAll
	static void start() throws Exception {
		File dir = Files.createTempDirectory("dlna").toFile();
		media = new File(dir, "desktop/Videos");
		media.mkdirs();
		// 160x120 at 10 frames a second for 10 seconds; the playback test later expects a duration
		// of "10".
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=10:size=160x120:rate=10", "-pix_fmt", "yuv420p", new File(media, "clip.mp4").getPath());
		ffmpeg("-f", "lavfi", "-i", "sine=duration=5", new File(media, "song.mp3").getPath());
		devices = new DlnaDevices(media);
		dmr = devices.renderer.udn;
		dms = devices.server.udn;
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		standIns = new SignInStandIns(dir);
		program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST, "-DlogLevel=info");
		// Sign-in is retried every 200 ms, up to about 10 seconds.
		for (int i = 0; i < 50 && !"SUCCESS".equals(SignInStandIns.signIn(SignInStandIns.TOKEN)); i++)
			Thread.sleep(200);
		// Sent without a key, since key is still null at this point.
		call("GET", "DMS/list", null);
		key = new String(Files.readAllBytes(new File(program.home, "api.key").toPath()), StandardCharsets.UTF_8).trim();
		// Waits up to 10 seconds for both devices to be listed; later tests assume they are.
		for (int i = 0; i < 100 && (listed("DMR/list", dmr) == null || listed("DMS/list", dms) == null); i++)
			Thread.sleep(100);
	}

	@AfterAll
	static void stop() throws Exception {
		// Each resource is closed only if set, since a failure in start can leave later ones null.
		if (program != null)
			program.close();
		if (devices != null)
			devices.close();
		if (standIns != null)
			standIns.close();
	}

	private static void ffmpeg(String... args) throws Exception {
		// Prepends ffmpeg -v error -y, limiting output to errors and overwriting existing files,
		// then copies the caller's arguments from index 4.
		String[] cmd = new String[args.length + 4];
		cmd[0] = "ffmpeg";
		cmd[1] = "-v";
		cmd[2] = "error";
		cmd[3] = "-y";
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		// && skips exitValue when the 60-second wait timed out, so an unfinished process fails the
		// assertion instead of throwing.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
	}

	/** Status and JSON body of a request to the AllShareFWK web app (DMS paths with the local client key) */
	private static Object[] call(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestMethod(method);
		// Only DMS/ paths carry the key header; DMR paths never do.
		if (path.startsWith("DMS/") && key != null)
			c.setRequestProperty("key", key);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		// From 400 up the body is in the error stream, which can be null, giving empty text.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		// Non-JSON or empty text is wrapped as {"text": ...} so index 1 is always a JSONObject;
		// index 0 is the status as an Integer.
		return new Object[] { Integer.valueOf(status), text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("text", text) };
	}

	private static JSONObject json(String method, String path, String body) throws Exception {
		return (JSONObject) call(method, path, body)[1];
	}

	private static JSONObject listed(String path, String udn) throws Exception {
		// A missing devices array yields null rather than an exception.
		JSONArray list = json("GET", path, null).optJSONArray("devices");
		for (int i = 0; list != null && i < list.length(); i++)
			if (list.getJSONObject(i).getString("id").equals(udn))
				return list.getJSONObject(i);
		return null;
	}

	/**
	 * Builds a DMS playQueue body: file name as id and title, video/mp4 for .mp4 and audio/mpeg
	 * otherwise, and the server's URL for that file.
	 */
	private static String queue(String... names) {
		JSONArray items = new JSONArray();
		for (String name : names)
			items.put(new JSONObject().put("id", name).put("title", name).put("mimeType", name.endsWith(".mp4") ? "video/mp4" : "audio/mpeg")
					.put("uri", devices.server.url(new File(media, name))));
		return new JSONObject().put("deviceType", "DMS").put("items", items).toString();
	}

	@Test
	void aLibraryItemOfThisPcIsPlayedFromTheUrlDlnaManagerBuilds() throws Exception {
		String clips = "/api/pCloud/device/media/video/clips/itemList";
		// Asks, as the signed-in peer, for the CLIP view sorted ATOZ, with depth1 EXCLUDE and an
		// empty item list.
		String list = new JSONObject().put("device", SignInStandIns.PEER).put("items", new JSONObject().put("view", "CLIP").put("sort", "ATOZ")
				.put("depth1", new JSONObject().put("status", "EXCLUDE").put("items", new JSONArray()))).toString();
		String answer = "";
		// Polls up to 300 times at 200 ms, about a minute, until the answer mentions clip.mp4.
		for (int i = 0; i < 300 && !(answer = SignInStandIns.request("POST", clips, list)).contains("clip.mp4"); i++)
			Thread.sleep(200);
		String url = new JSONObject(answer).getJSONArray("itemList").getJSONObject(0).getString("contentUrl");
		// The item id is the last path segment of its contentUrl.
		String id = url.substring(url.lastIndexOf('/') + 1);

		// A LOCAL queue names the item by id only; the renderer must then have fetched it in full
		// from port 16720 of this host's address under /contents/AllShare/local/<id>.
		assertEquals("OK", json("POST", "DMR/" + dmr + "/playQueue", new JSONObject().put("deviceType", "LOCAL").put("mediaType", "Video")
				.put("targetDeviceId", SignInStandIns.PEER).put("userId", SignInStandIns.GROUP).put("items", new JSONArray().put(new JSONObject().put("id", id)))
				.toString()).getString("result"));
		assertEquals("http://" + InetAddress.getLocalHost().getHostAddress() + ":16720/contents/AllShare/local/" + id, devices.renderer.fetchedUrl);
		assertEquals(new File(media, "clip.mp4").length(), devices.renderer.fetchedBytes);
		assertEquals("PLAYING", json("GET", "DMR/" + dmr + "/playbackInfo", null).getString("state"));
	}

	@Test
	void renderersAndServersAreListedAndOneThatSaysByebyeIsRemoved() throws Exception {
		assertEquals("Stand-in TV", listed("DMR/list", dmr).getString("name"));
		assertEquals("Stand-in Media Server", listed("DMS/list", dms).getString("name"));

		// A second server is announced and then withdrawn, to see it added and removed while the
		// main server stays listed.
		MediaServer leaving = (MediaServer) new MediaServer("Leaving Server", media).start();
		try {
			devices.ssdp.add(leaving);
			for (int i = 0; i < 50 && listed("DMS/list", leaving.udn) == null; i++)
				Thread.sleep(100);
			assertEquals("Leaving Server", listed("DMS/list", leaving.udn).getString("name"));
			devices.ssdp.remove(leaving);
			for (int i = 0; i < 50 && listed("DMS/list", leaving.udn) != null; i++)
				Thread.sleep(100);
			assertEquals(null, listed("DMS/list", leaving.udn));
			assertTrue(listed("DMS/list", dms) != null);
		} finally {
			leaving.stop();
		}
	}

	@Test
	void anItemIsPlayedPausedSeekedAndStoppedWithVolumeAndMute() throws Exception {
		// A DMS queue hands the renderer the server's own URL, which it fetches in full before
		// reporting PLAYING.
		assertEquals("OK", json("POST", "DMR/" + dmr + "/playQueue", queue("clip.mp4")).getString("result"));
		assertEquals(devices.server.url(new File(media, "clip.mp4")), devices.renderer.fetchedUrl);
		assertEquals(new File(media, "clip.mp4").length(), devices.renderer.fetchedBytes);
		assertEquals("PLAYING", devices.renderer.getState());

		assertEquals("OK", json("POST", "DMR/" + dmr + "/pause", null).getString("result"));
		assertEquals("OK", json("POST", "DMR/" + dmr + "/seek/4", null).getString("result"));
		assertEquals("OK", json("POST", "DMR/" + dmr + "/volume/35", null).getString("result"));
		assertEquals("OK", json("POST", "DMR/" + dmr + "/mute/true", null).getString("result"));
		JSONObject info = json("GET", "DMR/" + dmr + "/playbackInfo", null);
		assertEquals("PAUSED_PLAYBACK", info.getString("state"));
		// duration 10 comes from the generated clip and relTime 4 from the seek; all values come
		// back as strings.
		assertEquals("10", info.getString("duration"));
		assertEquals("4", info.getString("relTime"));
		assertEquals("35", info.getString("volume"));
		assertEquals("true", info.getString("mute"));

		assertEquals("OK", json("POST", "DMR/" + dmr + "/stop", null).getString("result"));
		info = json("GET", "DMR/" + dmr + "/playbackInfo", null);
		assertEquals("STOPPED", info.getString("state"));
		// Stopping through the app reports the reason USER_STOP.
		assertEquals("USER_STOP", info.getString("stoppedReason"));
	}

	@Test
	void nextAndPreviousGoThroughTheQueue() throws Exception {
		json("POST", "DMR/" + dmr + "/playQueue", queue("clip.mp4", "song.mp3"));
		// playNext moves to song.mp3 and playPrevious back to clip.mp4, checked by the URL the
		// renderer fetched last.
		assertEquals("OK", json("POST", "DMR/" + dmr + "/playNext", null).getString("result"));
		assertTrue(devices.renderer.fetchedUrl.endsWith("/song.mp3"));
		assertEquals("OK", json("POST", "DMR/" + dmr + "/playPrevious", null).getString("result"));
		assertTrue(devices.renderer.fetchedUrl.endsWith("/clip.mp4"));
		assertEquals("PLAYING", json("GET", "DMR/" + dmr + "/playbackInfo", null).getString("state"));
	}

	@Test
	void searchAndSortCapabilitiesAndTheDidlsImageFlagAreReadOnDiscovery() throws Exception {
		JSONObject server = listed("DMS/list", dms);
		// Capabilities read at discovery are kept in the list entry and expected in exactly this
		// order.
		assertEquals("[\"dc:title\",\"dc:creator\",\"upnp:class\"]", server.getJSONArray("searchCaps").toString());
		assertEquals("[\"dc:title\",\"dc:date\"]", server.getJSONArray("sortCaps").toString());
		assertTrue(listed("DMR/list", dmr).getBoolean("didlsImage"));
	}

	@Test
	void aBookmarkSetOnTheServerIsReadBack() throws Exception {
		String path = "DMS/media/video/clips/bookmark/" + dms + "/clip.mp4";
		assertEquals("OK", json("POST", path, "{\"bookmark\":42}").getString("result"));
		// Waits up to 5 seconds for the server to hold a bookmark for clip.mp4 before reading 42
		// back through the app.
		for (int i = 0; i < 50 && devices.server.bookmark("clip.mp4") == null; i++)
			Thread.sleep(100);
		assertEquals(42L, json("GET", path, null).getLong("bookmark"));
	}

	@Test
	void anEventNotificationIsReceived() throws Exception {
		// Volume 61 should make the renderer deliver a RenderingControl event whose escaped body
		// holds val="61"; the loop scans deliveries under their lock every 100 ms for up to 5
		// seconds.
		json("POST", "DMR/" + dmr + "/volume/61", null);
		UpnpDevice.Delivery delivery = null;
		for (int i = 0; i < 50 && delivery == null; i++) {
			synchronized (devices.renderer.deliveries) {
				for (UpnpDevice.Delivery d : devices.renderer.deliveries)
					if (d.service.equals("RenderingControl") && d.body.contains("val=&quot;61&quot;"))
						delivery = d;
			}
			Thread.sleep(100);
		}
		assertEquals(200, delivery.status);
		// The program's log must name the renderer's event URL, showing the notification reached
		// it.
		String log = new String(Files.readAllBytes(new File(program.home, "Logs/log4j.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("event from " + devices.renderer.baseUrl() + "/RenderingControl/event"));
	}

	@Test
	void aBadSeekTargetIsReportedAsItsUpnpError() throws Exception {
		json("POST", "DMR/" + dmr + "/playQueue", queue("clip.mp4"));
		Object[] reply = call("POST", "DMR/" + dmr + "/seek/999", null);
		// Seeking to 999 seconds in a 10-second clip gives HTTP 500 with UPnP error 711 and its
		// description, plus the result code the app returns.
		assertEquals(500, reply[0]);
		JSONObject error = (JSONObject) reply[1];
		assertEquals(711, error.getInt("errorCode"));
		assertEquals("Illegal seek target", error.getString("errorDescription"));
		assertEquals("-708319", error.getString("result"));
	}

	@Test
	void serverPathsWithoutTheClientKeyAreRefused() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + "DMS/list").openConnection();
		// No key header is set on this request, so the app answers 400.
		assertEquals(400, c.getResponseCode());
	}

	@Test
	void playingPastTheEndOfTheQueueIsNoItemToPlay() throws Exception {
		json("POST", "DMR/" + dmr + "/playQueue", queue("song.mp3"));
		// With one item queued, playNext returns result -708302 instead of OK.
		JSONObject error = json("POST", "DMR/" + dmr + "/playNext", null);
		assertEquals("-708302", error.getString("result"));
	}

	@Test
	void aServersItemIsDownloadedIntoTheSaveFolderOfItsTab() throws Exception {
		File song = new File(media, "song.mp3");
		JSONObject item = new JSONObject().put("title", "song").put("fileName", "song.mp3").put("mimeType", "audio/mpeg")
				.put("size", song.length()).put("uri", devices.server.url(song));
		assertEquals("OK", json("POST", "DMS/download", new JSONObject().put("udn", dms).put("type", "MUSIC")
				.put("items", new JSONArray().put(item)).toString()).getString("result"));
		// A MUSIC download is saved to the Music folder beside the media folder, that is
		// desktop/Music.
		File saved = new File(media.getParentFile(), "Music/song.mp3");
		// Waits up to 10 seconds for the saved file to reach full length before comparing bytes.
		for (int i = 0; i < 100 && saved.length() < song.length(); i++)
			Thread.sleep(100);
		assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(saved.toPath()));
	}

	@Test
	void anUnknownRendererReportsExit() throws Exception {
		// An unknown UDN yields state EXIT rather than an error status.
		assertEquals("EXIT", json("GET", "DMR/uuid:no-such-renderer/playbackInfo", null).getString("state"));
	}
}
