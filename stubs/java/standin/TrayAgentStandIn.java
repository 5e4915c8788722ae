// Stand-in for the tray agent, the desktop program beside the server that link.util.agent.ASPAgentClient/TrayAgent talk to.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One JSON line {"command","param"} in, one JSON line with "result" ("OK" or "ERROR") out, over TCP on 127.0.0.1.
 * <ul>
 * <li>GET_FOLDERS: photo, video, music, files and home of the desktop user, read from
 * &lt;home&gt;/.config/user-dirs.dirs as the desktop keeps them (Pictures, Videos, Music, Documents by default), created
 * if missing;</li>
 * <li>MOVE_TO_TRASH param = a file listing one path a line: each file is moved to &lt;home&gt;/.local/share/Trash
 * (files/ and info/*.trashinfo, as the desktop's trash);</li>
 * <li>FILE_PLAY, MEDIA_PLAY param = a path: the desktop would open it; here it is appended to &lt;home&gt;/played;</li>
 * <li>NOTIFY param = the notification: appended to &lt;home&gt;/notifications.</li>
 * </ul>
 * Started after the server, it registers its port with POST /api/pCloud/device/setAgentPort.
 */
public class TrayAgentStandIn implements Runnable {
	private final ServerSocket server;
	private final File home;
	private final Thread thread;

	public TrayAgentStandIn(int port, File home) throws IOException {
		this.home = home;
		home.mkdirs();
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(this, "TrayAgentStandIn");
		thread.setDaemon(true);
	}

	public TrayAgentStandIn start() {
		thread.start();
		register();
		return this;
	}

	// tells a server that already answers on 127.0.0.1:16716 the port this agent listens on; a server started later keeps its default
	private void register() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:16716/api/pCloud/device/setAgentPort?port=" + server.getLocalPort()).openConnection();
			c.setRequestMethod("POST");
			c.setConnectTimeout(2000);
			c.setReadTimeout(10000);
			c.getResponseCode();
		} catch (IOException e) {
		}
	}

	public void stop() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "TrayAgentStandIn-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			for (String line; (line = in.readLine()) != null;) {
				JSONObject answer;
				try {
					JSONObject request = new JSONObject(line);
					answer = execute(request.optString("command"), request.optString("param"));
				} catch (Exception e) {
					answer = new JSONObject().put("result", "ERROR").put("error", String.valueOf(e.getMessage()));
				}
				out.write(answer.toString());
				out.write("\n");
				out.flush();
			}
		} catch (IOException e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	synchronized JSONObject execute(String command, String param) throws IOException {
		JSONObject answer = new JSONObject().put("result", "OK");
		if (command.equals("GET_FOLDERS")) {
			Map<String, String> dirs = userDirs();
			answer.put("photo", folder(dirs, "XDG_PICTURES_DIR", "Pictures"));
			answer.put("video", folder(dirs, "XDG_VIDEOS_DIR", "Videos"));
			answer.put("music", folder(dirs, "XDG_MUSIC_DIR", "Music"));
			answer.put("files", folder(dirs, "XDG_DOCUMENTS_DIR", "Documents"));
			answer.put("home", home.getAbsolutePath());
		} else if (command.equals("MOVE_TO_TRASH")) {
			File trash = new File(home, ".local/share/Trash");
			new File(trash, "files").mkdirs();
			new File(trash, "info").mkdirs();
			for (String path : Files.readAllLines(new File(param).toPath(), StandardCharsets.UTF_8)) {
				File file = new File(path);
				if (path.isEmpty() || !file.exists()) {
					continue;
				}
				String name = file.getName();
				for (int i = 2; new File(trash, "files/" + name).exists(); i++) {
					name = file.getName() + "." + i;
				}
				if (!file.renameTo(new File(trash, "files/" + name))) {
					return new JSONObject().put("result", "ERROR").put("error", "can't move " + path);
				}
				Files.write(new File(trash, "info/" + name + ".trashinfo").toPath(), ("[Trash Info]\nPath=" + file.getAbsolutePath()
						+ "\nDeletionDate=" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\n").getBytes(StandardCharsets.UTF_8));
			}
		} else if (command.equals("FILE_PLAY") || command.equals("MEDIA_PLAY")) {
			if (!new File(param).isFile()) {
				return new JSONObject().put("result", "ERROR").put("error", "no such file");
			}
			append("played", command + "\t" + param);
		} else if (command.equals("NOTIFY")) {
			append("notifications", param);
		} else {
			return new JSONObject().put("result", "ERROR").put("error", "unknown command");
		}
		return answer;
	}

	private Map<String, String> userDirs() throws IOException {
		Map<String, String> dirs = new HashMap<String, String>();
		File file = new File(home, ".config/user-dirs.dirs");
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (!line.startsWith("#") && eq > 0) {
					String value = line.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
					dirs.put(line.substring(0, eq).trim(), value.replace("$HOME", home.getAbsolutePath()));
				}
			}
		}
		return dirs;
	}

	private String folder(Map<String, String> dirs, String key, String defaultName) {
		File folder = dirs.containsKey(key) ? new File(dirs.get(key)) : new File(home, defaultName);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	private void append(String name, String line) throws IOException {
		FileWriter writer = new FileWriter(new File(home, name), true);
		try {
			writer.write(line + "\n");
		} finally {
			writer.close();
		}
	}

	// java -cp target/test-classes:... standin.TrayAgentStandIn PORT HOME_DIR
	public static void main(String[] args) throws Exception {
		new TrayAgentStandIn(Integer.parseInt(args[0]), new File(args[1])).start().thread.join();
	}
}
