/*
 * Keeps a program shared by a test class in static fields, so start must run before the helpers
 * and stop after them. start writes the account into a temp home, starts SignInStandIns and the
 * program, and then retries sign-in. libraryFile makes a clip with ffmpeg and waits until the
 * program's media database lists it. http, probe, uris and transcoderLog make requests and read
 * their results.
 */
package pcloud.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import pcloud.server.RunningProgram;
import pcloud.signin.SignInStandIns;

/**
 * A signed-in program (see SignInStandIns) whose library gets clips made with ffmpeg, and requests to it.
 */
public class SignedInLibrary {
	/**
	 * Temp directory holding the program home and the files that tests download.
	 */
	public static File dir;
	public static SignInStandIns standIns;
	public static RunningProgram program;

	public static void start() throws Exception {
		dir = Files.createTempDirectory("hls").toFile();
		File home = new File(dir, "home");
		SignInStandIns.writeAccount(home);
		standIns = new SignInStandIns(dir);
		program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST);
		signIn();
	}

	public static void signIn() throws Exception {
		String answer = "";
		// Up to 40 tries, half a second apart after the first, give the program about 20 s to come
		// up.
		for (int i = 0; i < 40 && !answer.equals("SUCCESS"); i++) {
			Thread.sleep(i == 0 ? 0 : 500);
			answer = SignInStandIns.signIn(SignInStandIns.TOKEN);
		}
		assertEquals("SUCCESS", answer);
	}

	public static void stop() throws Exception {
		// The null checks let stop run after a start that failed partway.
		if (program != null) {
			program.close();
		}
		if (standIns != null) {
			standIns.close();
		}
	}

	/** A clip of the given seconds in the user's Videos (or a song in Music), once the library lists it: its file id. */
	public static String libraryFile(String folder, String name, int seconds) throws Exception {
		File file = new File(standIns.desktopHome, folder + File.separator + name);
		file.getParentFile().mkdirs();
		List<String> cmd = new ArrayList<String>(List.of("ffmpeg", "-v", "error", "-y"));
		// Only .mp4 names get the testsrc video input; any other name yields an audio-only file
		// from the sine tone.
		if (name.endsWith(".mp4")) {
			cmd.addAll(List.of("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25"));
		}
		// Both lavfi sources are endless, so -t cuts the output to the requested seconds.
		cmd.addAll(List.of("-f", "lavfi", "-i", "sine=frequency=440", "-t", Integer.toString(seconds), file.getPath()));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		// The expected id is the lowercase hex MD5 of the peer id followed by the file path,
		// matched against the Hash column below.
		byte[] md5 = MessageDigest.getInstance("MD5").digest((SignInStandIns.PEER + file.getPath()).getBytes(StandardCharsets.UTF_8));
		StringBuilder hash = new StringBuilder();
		for (byte b : md5) {
			hash.append(String.format("%02x", b));
		}
		File db = new File(program.home, "db/media_" + SignInStandIns.GROUP + ".mta");
		// Up to 300 polls at 200 ms, about 60 s, waiting for exactly one row with this hash and
		// UseYn='Y'; otherwise the test fails.
		for (int i = 0; i < 300; i++) {
			if (db.exists()) {
				try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
						java.sql.PreparedStatement q = c.prepareStatement("SELECT count(*) FROM media WHERE Hash=? AND UseYn='Y'")) {
					q.setString(1, hash.toString());
					java.sql.ResultSet r = q.executeQuery();
					if (r.next() && r.getInt(1) == 1) {
						return hash.toString();
					}
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError(file + " is not in the library");
	}

	/** "<status> <body>" for a request to the program, the body saved to {@code to} when given. */
	public static String http(String method, String url, String body, File to) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : "http://127.0.0.1:16716" + url).openConnection();
		c.setRequestMethod(method);
		c.setReadTimeout(60000);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		// A status of 400 or more has its body on the error stream, which may be null; a null
		// stream reads as empty.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
			if (to != null) {
				Files.write(to.toPath(), bytes);
				// With a target file the result has no trailing space, e.g. "200".
				return status + "";
			}
			return status + " " + new String(bytes, StandardCharsets.UTF_8);
		}
	}

	/** ffprobe's format name and duration of a file, "" when it cannot read it. */
	public static String probe(File file) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration", "-of",
				"default=noprint_wrappers=1", file.getPath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A nonzero ffprobe exit returns "", so contains checks on it fail.
		return p.waitFor() == 0 ? out : "";
	}

	/**
	 * Keeps the lines starting with http, the segment URIs, and drops the tag lines.
	 */
	public static List<String> uris(String playlist) {
		List<String> uris = new ArrayList<String>();
		for (String line : playlist.split("\n")) {
			if (line.startsWith("http")) {
				uris.add(line);
			}
		}
		return uris;
	}

	public static String transcoderLog() throws Exception {
		File log = new File(program.home, "Logs/transcoder.log");
		// A log that does not exist yet reads as "", so checks before the first transcode see no
		// file names.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}
}
