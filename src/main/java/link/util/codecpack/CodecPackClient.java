package link.util.codecpack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// the codec pack the program decodes media with (ffmpeg on this host)
public class CodecPackClient {
	private static Logger logger = LoggerFactory.getLogger(CodecPackClient.class);

	private static CodecPackInfo installed = null;

	// the installed codec pack, or null if none is installed
	public static synchronized CodecPackInfo getInfo() {
		if (installed != null) {
			return installed;
		}
		String command = System.getProperty("orbitshare.ffmpeg", "ffmpeg");
		try {
			Process p = new ProcessBuilder(command, "-version").redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String first = in.readLine();
			while (in.readLine() != null) {
			}
			p.waitFor(10, TimeUnit.SECONDS);
			// "ffmpeg version 5.1.6-0+deb12u1 Copyright ..."
			if (first != null && first.startsWith("ffmpeg version ")) {
				String version = first.substring("ffmpeg version ".length()).split(" ")[0];
				installed = new CodecPackInfo(version, "");
			}
		} catch (Exception e) {
			logger.warn("No codec pack: " + e.getMessage());
		}
		return installed;
	}

	// the codec pack as the codec server offers it: the version here and the server it is had from
	public static CodecPackInfo getInfo(String server) {
		CodecPackInfo local = getInfo();
		return new CodecPackInfo(local == null ? "" : local.getVersion(), server);
	}

	public static org.json.JSONObject getInfoJson(String server) {
		CodecPackInfo info = getInfo(server);
		org.json.JSONObject json = new org.json.JSONObject();
		json.put("Version", info.getVersion());
		json.put("Url", info.getUrl());
		return json;
	}
}
