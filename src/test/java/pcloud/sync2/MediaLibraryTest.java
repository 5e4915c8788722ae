/*
 * Runs one signed-in program for the whole class over a temporary desktop and waits until its
 * media are indexed. The desktop holds two tagged songs (one in a subfolder), a short video and a
 * small JPEG with an EXIF orientation. The tests then read this shared library. They cover tags,
 * sizes, durations, dimensions and thumbnails, and files added or removed while the program runs.
 * They also cover browsing with sort, search, paging and ids, the error codes for bad requests,
 * served and resized files, and the drive and folder listing. The add-and-remove test leaves the
 * library as it found it.
 */
package pcloud.sync2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pcloud.server.RunningProgram;
import pcloud.signin.SignInStandIns;

/**
 * The media library of a signed-in program: the user's folders (the tray agent stand-in's desktop folders) indexed
 * through the MetaExtractorDLL stand-in, watched, browsed with /api/pCloud/device/media/.../itemList and served
 * under /contents.
 */
class MediaLibraryTest {
	/**
	 * Shared by all tests and set once in start; desktop is the folder the media files are written
	 * to.
	 */
	private static File desktop;
	private static SignInStandIns standIns;
	private static RunningProgram program;

	/**
	 * Writes the media before the program starts, signs in, then waits until the library holds
	 * both songs, the photo and the clip.
	 */
	@BeforeAll
	static void start() throws Exception {
		File dir = Files.createTempDirectory("library").toFile();
		desktop = new File(dir, "desktop");
		new File(desktop, "Music/sub").mkdirs();
		new File(desktop, "Pictures").mkdirs();
		new File(desktop, "Videos").mkdirs();
		// A 3 s, 440 Hz tone tagged Song A by Artist X on Album Y, genre Rock; the duration test
		// expects 3.
		ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-metadata", "title=Song A", "-metadata", "artist=Artist X",
				"-metadata", "album=Album Y", "-metadata", "genre=Rock", music("song.mp3").getPath());
		// Song B is the only song in Music/sub, so the folder view at the end of the browsing test
		// finds only it.
		ffmpeg("-f", "lavfi", "-i", "sine=frequency=660:duration=2", "-metadata", "title=Song B", "-metadata", "artist=Artist Z",
				"-metadata", "album=Album W", "-metadata", "genre=Jazz", music("sub/songb.mp3").getPath());
		// A 2 s test pattern of 160 × 120; its thumbnail is expected to be 160 wide.
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2", "-pix_fmt", "yuv420p", new File(desktop, "Videos/clip.mp4").getPath());
		// EXIF orientation 6 marks an image that must be turned 90 degrees clockwise for display,
		// which metaInfo reports as 90.
		Files.write(new File(desktop, "Pictures/photo.jpg").toPath(), jpegWithOrientation(64, 32, 6));

		File home = new File(dir, "home");
		// The account is written into the same home the program is then started with.
		SignInStandIns.writeAccount(home);
		standIns = new SignInStandIns(dir);
		program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST);
		// Sign-in is retried every 200 ms, at most 50 times, until it answers SUCCESS; no failure
		// is raised here if it never does.
		for (int i = 0; i < 50 && !"SUCCESS".equals(SignInStandIns.signIn(SignInStandIns.TOKEN)); i++)
			Thread.sleep(200);
		// Up to 300 polls of 200 ms, 60 s in all; a timeout isn't reported here and shows up later
		// as failing tests.
		for (int i = 0; i < 300 && (items("music/songs", songs("ATOZ")).length() < 2 || items("photo/images", list("IMAGE", "ATOZ")).length() < 1
				|| items("video/clips", list("CLIP", "ATOZ")).length() < 1); i++)
			Thread.sleep(200);
	}

	@AfterAll
	static void stop() throws Exception {
		// Either may be null when start failed before setting it.
		if (program != null)
			program.close();
		if (standIns != null)
			standIns.close();
	}

	private static File music(String name) {
		return new File(desktop, "Music/" + name);
	}

	private static void ffmpeg(String... args) throws Exception {
		// -v error limits ffmpeg's output to errors, and -y lets it overwrite an existing file.
		List<String> cmd = new ArrayList<String>(List.of("ffmpeg", "-v", "error", "-y"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		// Fails when ffmpeg runs past 60 s or exits non-zero; the && keeps exitValue from being
		// called on a process that is still running.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
	}

	/** A JPEG with an EXIF block (APP1) that holds only the orientation tag */
	private static byte[] jpegWithOrientation(int width, int height, int orientation) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, width / 2, height);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		byte[] plain = jpeg.toByteArray();
		// room after the directory, as metadata-extractor 2.4 wants
		byte[] exif = Arrays.copyOf(new byte[] { 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0,
				(byte) orientation, 0, 0, 0, 0, 0, 0 }, 48);
		// Splices the EXIF block right after the JPEG's first two bytes, the start-of-image
		// marker, and before the rest of the file.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(plain, 0, 2);
		// An APP1 marker and its length, which counts the two length bytes too. copyOf pads the
		// block to 48 bytes, so the length is 50, small enough to fit in the low byte alone.
		out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, 0, (byte) (exif.length + 2) });
		out.write(exif);
		out.write(plain, 2, plain.length - 2);
		return out.toByteArray();
	}

	/**
	 * A whole-list request: the given view and sort, with depth1 excluding an empty list of ids.
	 */
	private static JSONObject list(String view, String sort) {
		return new JSONObject().put("view", view).put("sort", sort).put("depth1", new JSONObject().put("status", "EXCLUDE").put("items", new JSONArray()));
	}

	private static JSONObject songs(String sort) {
		return list("SONG", sort);
	}

	/** The itemList of this PC's library for a list request (the "items" part) */
	private static JSONArray items(String media, JSONObject request) throws Exception {
		// Asks for this PC's library by its peer id.
		String answer = SignInStandIns.request("POST", "/api/pCloud/device/media/" + media + "/itemList",
				new JSONObject().put("device", SignInStandIns.PEER).put("items", request).toString());
		// An error answer such as "400 {...}", or a reply without itemList, yields an empty array,
		// so the polling loops keep waiting instead of failing.
		return answer.startsWith("{") ? new JSONObject(answer).optJSONArray("itemList", new JSONArray()) : new JSONArray();
	}

	private static List<String> titles(JSONArray items) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++)
			titles.add(items.getJSONObject(i).getString("title"));
		return titles;
	}

	/**
	 * Returns the first item with exactly this title, or null.
	 */
	private static JSONObject item(JSONArray items, String title) {
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getString("title").equals(title))
				return items.getJSONObject(i);
		return null;
	}

	/** The library id of an item: the last part of its content URL */
	private static String id(JSONObject item) {
		String url = item.getString("contentUrl");
		// With no slash the whole URL is returned, since lastIndexOf gives -1 and the substring
		// starts at 0.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	private static byte[] get(String path) throws Exception {
		// The program's HTTP port on loopback. The GUID header carries the signed-in group, and
		// any status other than 200 fails the test with the path in the message.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:16716" + path).openConnection();
		c.setRequestProperty("GUID", SignInStandIns.GROUP);
		assertEquals(200, c.getResponseCode(), path);
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static BufferedImage image(String path) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(get(path)));
	}

	/**
	 * Lowercase hex of the MD5 of the UTF-8 text, 32 characters for the 16-byte digest; the
	 * browsing test builds album, artist, genre and folder ids with it.
	 */
	private static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	@Test
	void theSharedFoldersAreIndexedWithTagsSizesDurationsDimensionsAndThumbnails() throws Exception {
		JSONObject song = item(items("music/songs", songs("ATOZ")), "Song A");
		assertEquals("Artist X", song.getString("artist"));
		assertEquals("Album Y", song.getString("album"));
		assertEquals(3, song.getInt("duration"));
		// The reported size is the file's byte length on disk.
		assertEquals(music("song.mp3").length(), song.getLong("size"));
		assertEquals("audio/mpeg", song.getString("mime_type"));

		JSONObject clip = item(items("video/clips", list("CLIP", "ATOZ")), "clip.mp4");
		assertEquals(2, clip.getInt("duration"));
		assertEquals("video/mp4", clip.getString("mime_type"));
		assertEquals(160, image("/" + clip.getString("thumbnail")).getWidth());

		// The photo is the only image, so it is the first item.
		JSONObject photo = items("photo/images", list("IMAGE", "ATOZ")).getJSONObject(0);
		assertEquals("photo.jpg", photo.getString("title"));
		assertNotNull(image("/" + photo.getString("thumbnail")));
		// Asks metaInfo for the photo by the library id taken from its content URL.
		JSONObject meta = new JSONObject(SignInStandIns.request("POST", "/api/pCloud/device/player/metaInfo", new JSONObject()
				.put("device", SignInStandIns.PEER).put("type", "Image").put("items", new JSONArray().put(new JSONObject().put("id", id(photo)))).toString()))
				.getJSONArray("items").getJSONObject(0);
		assertEquals(64, meta.getInt("width"));
		assertEquals(32, meta.getInt("height"));
		assertEquals(90, meta.getInt("orientation"));
	}

	@Test
	void aFileAddedToOrRemovedFromAFolderIsPickedUp() throws Exception {
		// The copy has the same tags, so a search for Song A finds two items until the copy is
		// removed; each wait polls up to 150 times at 200 ms, 30 s in all.
		File added = music("added.mp3");
		Files.copy(music("song.mp3").toPath(), added.toPath());
		JSONArray found = null;
		for (int i = 0; i < 150 && (found = items("music/songs", songs("ATOZ").put("search", "Song A"))).length() < 2; i++)
			Thread.sleep(200);
		assertEquals(2, found.length());

		// Removing the copy restores the library that the other tests expect.
		assertTrue(added.delete());
		for (int i = 0; i < 150 && (found = items("music/songs", songs("ATOZ").put("search", "Song A"))).length() > 1; i++)
			Thread.sleep(200);
		assertEquals(1, found.length());
	}

	@Test
	void theLibraryIsBrowsedByTypeAlbumArtistGenreAndFolderWithSearchSortAndPages() throws Exception {
		assertEquals(List.of("Song A", "Song B"), titles(items("music/songs", songs("ATOZ"))));
		assertEquals(List.of("Song B", "Song A"), titles(items("music/songs", songs("ZTOA"))));
		// songb.mp3 holds the shorter tone, 2 s against 3 s, so ascending size lists Song B first.
		assertEquals(List.of("Song B", "Song A"), titles(items("music/songs", songs("ASC_SIZE"))));
		assertEquals(List.of("Song B"), titles(items("music/songs", songs("ATOZ").put("search", "B"))));
		JSONObject first = item(items("music/songs", songs("ATOZ")), "Song A");
		// Paging: with startId set to Song A's id, only the items after it come back.
		assertEquals(List.of("Song B"), titles(items("music/songs",
				songs("ATOZ").put("startId", id(first)).put("status", "EXCLUDE").put("items", new JSONArray())
						.put("depth1", new JSONObject().put("status", "INCLUDE").put("items", new JSONArray())))));

		assertEquals(List.of("Song B"), titles(items("music/songs", byId("ALBUM", md5("Album W")))));
		assertEquals(List.of("Song A"), titles(items("music/songs", byId("ARTIST", md5("Artist X")))));
		assertEquals(List.of("Song B"), titles(items("music/songs", byId("GENRE", md5("Jazz")))));
		// A folder's id is the MD5 of its absolute path; isFolderView lists the songs of that
		// folder, here only songb.mp3.
		assertEquals(List.of("Song B"), titles(items("music/songs", byId("SONG", md5(music("sub").getPath())).put("isFolderView", true))));
	}

	/**
	 * A request for the songs of one album, artist, genre or folder, where depth1 includes just
	 * the given id.
	 */
	private static JSONObject byId(String view, String id) {
		return new JSONObject().put("view", view).put("sort", "ATOZ")
				.put("depth1", new JSONObject().put("status", "INCLUDE").put("items", new JSONArray().put(id)));
	}

	@Test
	void aBadListRequestIsRefusedWithItsErrorCode() throws Exception {
		String base = "/api/pCloud/device/media/";
		// Each bad request gets "400 " and a result code: for an unknown sort, for a request with
		// no device, and for the view MOVIE, which the music list doesn't accept.
		assertEquals("400 {\"result\":\"-606320\"}", SignInStandIns.request("POST", base + "video/clips/itemList",
				new JSONObject().put("device", SignInStandIns.PEER).put("items", list("CLIP", "BOGUS")).toString()));
		assertEquals("400 {\"result\":\"-606311\"}", SignInStandIns.request("POST", base + "music/songs/itemList",
				new JSONObject().put("items", songs("ATOZ")).toString()));
		assertEquals("400 {\"result\":\"-606316\"}", SignInStandIns.request("POST", base + "music/songs/itemList",
				new JSONObject().put("device", SignInStandIns.PEER).put("items", list("MOVIE", "ATOZ")).toString()));
	}

	@Test
	void theFileAndThumbnailOfAnItemAreServed() throws Exception {
		JSONObject song = item(items("music/songs", songs("ATOZ")), "Song A");
		// The content URL serves the original file byte for byte, for both the song and the photo.
		assertArrayEquals(Files.readAllBytes(music("song.mp3").toPath()), get("/" + song.getString("contentUrl")));
		JSONObject photo = items("photo/images", list("IMAGE", "ATOZ")).getJSONObject(0);
		assertArrayEquals(Files.readAllBytes(new File(desktop, "Pictures/photo.jpg").toPath()), get("/" + photo.getString("contentUrl")));
		assertTrue(image("/" + photo.getString("thumbnail")).getWidth() > 0);
	}

	@Test
	void anImageIsResizedAndTurnedUprightByItsExifOrientation() throws Exception {
		JSONObject photo = items("photo/images", list("IMAGE", "ATOZ")).getJSONObject(0);
		// The photo is 64 × 32 with orientation 6. With rotation ON it is turned upright to 32 ×
		// 64 and scaled to 16 × 32; without rotation it scales to 32 × 16. Both keep the 2:1 ratio
		// with the shorter side at 16.
		BufferedImage resized = image("/" + photo.getString("contentUrl") + "?resize=16x16&rotation=ON");
		assertEquals(16, resized.getWidth());
		assertEquals(32, resized.getHeight());
		BufferedImage plain = image("/" + photo.getString("contentUrl") + "?resize=16x16");
		assertEquals(32, plain.getWidth());
		assertEquals(16, plain.getHeight());
	}

	@Test
	void theDrivesAndFoldersAreListedAndAFolderIsMade() throws Exception {
		// The first entry of mycomputer is the root /, given as its uri.
		JSONArray drives = new JSONObject(SignInStandIns.request("GET", "/api/pCloud/device/files/mycomputer", null)).getJSONArray("files");
		assertEquals(uri("/"), drives.getJSONObject(0).getString("uri"));

		// Folders are named by uri, the URL-safe Base64 of the path, and mkdir answers with the
		// new folder's uri.
		String made = new JSONObject(SignInStandIns.request("POST", "/api/pCloud/device/files/mkdir?uri=" + uri(desktop.getPath()) + "&name=Made", null))
				.getString("uri");
		assertTrue(new File(desktop, "Made").isDirectory());
		assertEquals(uri(new File(desktop, "Made").getPath()), made);
		// Making the same folder a second time is refused with 409.
		assertTrue(SignInStandIns.request("POST", "/api/pCloud/device/files/mkdir?uri=" + uri(desktop.getPath()) + "&name=Made", null).startsWith("409"));

		JSONArray folders = new JSONObject(SignInStandIns.request("GET", "/api/pCloud/device/files/folderlist?uri=" + uri(desktop.getPath()) + "&sort=ZTOA", null))
				.getJSONArray("files");
		List<String> names = new ArrayList<String>();
		// The first entry is skipped; only the entries after it are checked for descending
		// case-insensitive order.
		for (int i = 1; i < folders.length(); i++)
			names.add(folders.getJSONObject(i).getString("name"));
		List<String> sorted = new ArrayList<String>(names);
		sorted.sort(String.CASE_INSENSITIVE_ORDER.reversed());
		assertEquals(sorted, names);
		assertTrue(names.containsAll(List.of("Made", "Music", "Pictures", "Videos")));
	}

	/**
	 * URL-safe Base64 of the UTF-8 path without padding, the form the files API takes and returns.
	 */
	private static String uri(String path) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
	}
}
