package pcloud.sync;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import pcloud.server.RunningProgram;
import pcloud.signin.SignInStandIns;
import standin.cloud.StorageGatewayHost;

/**
 * A signed-in program whose user has linked the six cloud storages: the sign-in stand-ins with the storage gateway and
 * the storages' stand-ins (files in &lt;dir&gt;/outside-hosts/cloud/&lt;sp&gt;/files), each storage's folders of the
 * program already there.
 */
public class CloudStandIns implements AutoCloseable {
	/**
	 * PROVIDERS and ROOTS are matched by index, so keep them the same length and order. path()
	 * relies on this.
	 */
	public static final String[] PROVIDERS = { "skydrive", "box", "dropbox", "baidu", "ndrive", "vdisk" };
	private static final String[] ROOTS = { "/Samsung Link", "/Media Share", "/Samsung Link", "/apps/Media Hub", "/Acme Share", "/Media Hub" };
	public static final byte[] PHOTO = photo();

	public final File dir;
	public final File home;
	public final SignInStandIns signIn;
	public RunningProgram program;

	public CloudStandIns(File dir) throws IOException {
		this.dir = dir;
		this.home = new File(dir, "home");
		signIn = new SignInStandIns(dir);
		new StorageGatewayHost(signIn.dataDir).registerWith(signIn.hosts);
		for (String sp : PROVIDERS) {
			// Every storage starts linked with a valid token. Tests call link() again to change
			// the expiry or to drop a storage.
			link(sp, 4102444800000L, 10737418240L);
			for (String category : new String[] { "Photos", "Music", "Videos", "Documents", "Files" }) {
				file(sp, category).mkdirs();
			}
		}
	}

	/** Links the user's account at the storage with the token tok-&lt;sp&gt;, valid until expires. */
	public void link(String sp, long expires, long quota) throws IOException {
		// This overwrites the account file, so calling it after start() changes what the running
		// program later reads.
		File account = new File(signIn.dataDir, "cloud/" + sp + "/account.properties");
		account.getParentFile().mkdirs();
		Properties p = new Properties();
		p.setProperty("user", SignInStandIns.GROUP);
		p.setProperty("email", sp + ".user@example.com");
		p.setProperty("token", "tok-" + sp);
		p.setProperty("secret", "sec-" + sp);
		p.setProperty("expires", Long.toString(expires));
		p.setProperty("quota", Long.toString(quota));
		try (Writer w = Files.newBufferedWriter(account.toPath(), StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
	}

	/** The storage's path of a file below the program's folder ("Photos/beach.jpg"). */
	public static String path(String sp, String path) {
		for (int i = 0; i < PROVIDERS.length; i++) {
			if (PROVIDERS[i].equals(sp)) {
				return ROOTS[i] + "/" + path;
			}
		}
		// An unknown storage name fails here rather than yielding a wrong path.
		throw new IllegalArgumentException(sp);
	}

	public File file(String sp, String path) {
		// path() starts with the root's "/", giving cloud/<sp>/files/<root>/<path>.
		return new File(signIn.dataDir, "cloud/" + sp + "/files" + path(sp, path));
	}

	public void put(String sp, String path, byte[] bytes) throws IOException {
		file(sp, path).getParentFile().mkdirs();
		Files.write(file(sp, path).toPath(), bytes);
	}

	/** Starts the program with this home and signs it in (auto sign-in does it too when the home knows the group). */
	public void start() throws Exception {
		SignInStandIns.writeAccount(home);
		program = RunningProgram.start(home, SignInStandIns.OUTSIDE_HOST);
		// Sign-in is retried until it answers SUCCESS. An IOException or another answer means try
		// again, for up to 30 s.
		waitUntil(() -> {
			try {
				return "SUCCESS".equals(SignInStandIns.signIn(SignInStandIns.TOKEN));
			} catch (IOException e) {
				return false;
			}
		}, 30);
	}

	public void stop() throws Exception {
		if (program != null) {
			program.close();
			program = null;
		}
	}

	/** The library rows of the cloud storages: {PeerId, Hash, FilePath}. */
	public List<String[]> media() throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		File db = new File(home, "db/media_" + SignInStandIns.GROUP + ".mta");
		// Before the program has made its database, there are no rows, so row() returns null
		// instead of failing.
		if (!db.exists()) {
			return rows;
		}
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
				ResultSet rs = c.createStatement().executeQuery("select PeerId, Hash, FilePath from media")) {
			while (rs.next()) {
				rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3) });
			}
		} catch (java.sql.SQLException e) {
			// the program is writing it
		}
		return rows;
	}

	/** The row of the file with this path of the storage (or the device with this peer id), or null. */
	public String[] row(String sp, String filePath) throws Exception {
		for (String[] row : media()) {
			// Matches a peer id equal to the name or beginning with "<name>_", as well as a
			// device's exact peer id.
			if ((row[0].equals(sp) || row[0].startsWith(sp + "_")) && row[2].equals(filePath)) {
				return row;
			}
		}
		return null;
	}

	/** Whether the library holds (listed) or lacks (not listed) the file with this path for every storage. */
	public boolean listedForAll(String filePath, boolean listed) {
		try {
			for (String sp : PROVIDERS) {
				if ((row(sp, path(sp, filePath)) != null) != listed) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The program's per-group settings cache (login states, tokens). */
	public Properties cache() throws IOException {
		Properties p = new Properties();
		// All cache files are merged into one Properties. A key present in several files keeps the
		// value from the last file loaded. A missing cache folder gives an empty result.
		File[] files = new File(home, "cache").listFiles();
		if (files != null) {
			for (File f : files) {
				try (InputStream in = new FileInputStream(f)) {
					p.load(in);
				}
			}
		}
		return p;
	}

	public static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		// Polls four times a second, so 60 s means 240 checks. It fails with an AssertionError,
		// not an exception the test could ignore.
		for (int i = 0; i < seconds * 4; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(250);
		}
		throw new AssertionError("not within " + seconds + " s");
	}

	private static byte[] photo() {
		// Built once when the class loads, as a 640x480 JPEG shared by every storage and test.
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.YELLOW);
		g.fillOval(200, 120, 240, 240);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpeg", out);
		} catch (IOException e) {
			// Wrapped as unchecked because this runs in a static field initializer.
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	public void close() throws Exception {
		stop();
		signIn.close();
	}
}
