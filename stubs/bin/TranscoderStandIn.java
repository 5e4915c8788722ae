// Stand-in for the external "transcoder" program that pcloud.transcode.Transcoder runs.
// It speaks the transcoder's CCP/1.0 protocol and does the transcoding with Debian's ffmpeg/ffprobe:
//   JOBQUERY  -> the job XML (source url, start time, size, bitrates, segment length, where to push TS)
//   video: TS segments pushed to <address>:<port>, each framed as int(len+4), int(seconds), bytes (little endian),
//          JOBSTATUS with the source duration; with -clientport it also serves TRXSEEK (restart at a position,
//          pushing to 127.0.0.1:<output_port>)
//   music: the audio written to <output><url>
//   JOBREPORT with error_code 0 or the failure, then it exits.
// Run through stubs/bin/transcoder: java TranscoderStandIn.java -hostip H -hostport P [-clientport C ...] -logpath L
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TranscoderStandIn {
	static final Map<String, String> args = new HashMap<>();
	static FileWriter log;
	static final Object lock = new Object();
	static Process ffmpeg;
	static Thread pusher;
	static volatile int pushGeneration = 0;

	public static void main(String[] argv) throws Exception {
		for (int i = 0; i + 1 < argv.length; i += 2)
			args.put(argv[i], argv[i + 1]);
		String logPath = args.getOrDefault("-logpath", System.getProperty("java.io.tmpdir") + "/transcoder.log");
		new File(logPath).getAbsoluteFile().getParentFile().mkdirs();
		log = new FileWriter(logPath, true);
		int code = 0;
		String description = "";
		Document job = null;
		try {
			job = parse(body(exchange("JOBQUERY 1\r\n\r\n")));
			Element output = single(job, "output");
			if (output != null && single(output, "url") != null)
				transcodeMusic(job, text(single(output, "url")));
			else
				transcodeVideo(job);
		} catch (Exception e) {
			log("failed: " + e);
			code = 200;
			description = String.valueOf(e.getMessage());
		}
		try {
			report(code, description);
		} catch (IOException e) {
			log("cannot report: " + e);
		}
		log.close();
		System.exit(code == 0 ? 0 : 1);
	}

	// ---------------------------------------------------------------- music

	static void transcodeMusic(Document job, String target) throws Exception {
		String source = text(first(job, "url"));
		new File(target).getAbsoluteFile().getParentFile().mkdirs();
		String partial = target + ".part.m4a";
		int rc = run(List.of("ffmpeg", "-nostdin", "-y", "-i", source, "-vn", "-c:a", "aac",
				"-b:a", text(first(job, "kbps")) + "k", "-ar", text(first(job, "samplerate")),
				"-ac", text(first(job, "channel")), partial));
		if (rc != 0)
			throw new IOException("ffmpeg exit " + rc);
		Files.move(Path.of(partial), Path.of(target), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	// ---------------------------------------------------------------- video

	static void transcodeVideo(Document job) throws Exception {
		String source = text(first(job, "url"));
		double duration = probeDuration(source);
		status((int) Math.ceil(duration));
		int startSec = Integer.parseInt(first(job, "source").getAttribute("start_time").trim().isEmpty()
				? "0" : first(job, "source").getAttribute("start_time").trim());
		String address = text(first(job, "address"));
		int port = Integer.parseInt(text(first(job, "port")));
		Thread first = startPush(job, source, startSec, address, port);
		if (args.containsKey("-clientport"))
			startSeekListener(Integer.parseInt(args.get("-clientport")), job, source);
		first.join();
		// a seek may have replaced the first push; wait for the last one
		while (true) {
			Thread current;
			synchronized (lock) {
				current = pusher;
			}
			if (current == null || !current.isAlive())
				break;
			current.join();
		}
	}

	// the new pusher is set and running before the lock is left, so a job never sees the replaced one as the last
	static Thread startPush(Document job, String source, int startSec, String address, int port) {
		synchronized (lock) {
			final int generation = ++pushGeneration;
			if (ffmpeg != null)
				ffmpeg.destroyForcibly();
			pusher = new Thread(() -> {
				try {
					push(job, source, startSec, address, port, generation);
				} catch (Exception e) {
					log("push from " + startSec + "s failed: " + e);
				}
			});
			pusher.start();
			return pusher;
		}
	}

	// runs ffmpeg's segment muxer and sends each finished segment as soon as the segment list names it
	static void push(Document job, String source, int startSec, String address, int port, int generation) throws Exception {
		Path dir = Files.createTempDirectory("transcoder");
		Path list = dir.resolve("segments.csv");
		int segment = Integer.parseInt(text(first(job, "segment_duration")));
		String scale = "scale=" + text(first(job, "width")) + ":" + text(first(job, "height"))
				+ ":force_original_aspect_ratio=decrease,scale=trunc(iw/2)*2:trunc(ih/2)*2";
		List<String> cmd = List.of("ffmpeg", "-nostdin", "-y", "-ss", Integer.toString(startSec), "-i", source,
				"-vf", scale, "-c:v", "libx264", "-preset", "veryfast", "-b:v", text(first(job, "kbps")) + "k",
				"-force_key_frames", "expr:gte(t,n_forced*" + segment + ")",
				"-c:a", "aac", "-ac", "2", "-f", "segment", "-segment_time", Integer.toString(segment),
				"-segment_format", "mpegts", "-segment_list", list.toString(), "-segment_list_type", "csv",
				dir.resolve("seg%05d.ts").toString());
		Process p;
		synchronized (lock) {
			if (generation != pushGeneration)
				return;
			p = start(cmd);
			ffmpeg = p;
		}
		try (Socket out = new Socket()) {
			out.connect(new InetSocketAddress(address, port), 5000);
			OutputStream os = out.getOutputStream();
			int sent = 0;
			while (generation == pushGeneration) {
				boolean ended = !p.isAlive();
				List<String> lines = Files.exists(list) ? Files.readAllLines(list) : List.of();
				for (; sent < lines.size() && generation == pushGeneration; sent++) {
					String[] f = lines.get(sent).split(",");
					byte[] ts = Files.readAllBytes(dir.resolve(f[0]));
					int seconds = (int) Math.round(Double.parseDouble(f[2]) - Double.parseDouble(f[1]));
					ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
					head.putInt(ts.length + 4).putInt(Math.max(seconds, 1));
					os.write(head.array());
					os.write(ts);
					os.flush();
					// the server takes in one whole segment before the next one may arrive
					Thread.sleep(250);
				}
				if (ended)
					break;
				Thread.sleep(200);
			}
			if (generation == pushGeneration && p.waitFor() != 0)
				throw new IOException("ffmpeg exit " + p.exitValue());
		} finally {
			p.destroyForcibly();
			for (File f : dir.toFile().listFiles())
				f.delete();
			dir.toFile().delete();
		}
	}

	static void startSeekListener(int clientPort, Document job, String source) throws IOException {
		ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress("127.0.0.1", clientPort));
		Thread t = new Thread(() -> {
			while (true) {
				try (Socket s = server.accept()) {
					String xml = body(readMessage(s.getInputStream()));
					Document seek = parse(xml);
					int posMs = Integer.parseInt(text(first(seek, "pos")));
					int outPort = Integer.parseInt(text(first(seek, "output_port")));
					s.getOutputStream().write("CCP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					s.getOutputStream().flush();
					log("seek to " + posMs + " ms, output port " + outPort);
					startPush(job, source, posMs / 1000, "127.0.0.1", outPort);
				} catch (Exception e) {
					log("seek: " + e);
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	// ---------------------------------------------------------------- CCP/1.0 messages to the server

	static void status(int durationSec) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><status><encode job_id=\"1\"><progress>0</progress><duration>"
				+ durationSec + "</duration></encode></status>";
		exchange(frame("JOBSTATUS 1", xml));
	}

	static void report(int code, String description) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><report><encode job_id=\"1\"><error_code>" + code
				+ "</error_code><error_description>" + description.replace("&", "&amp;").replace("<", "&lt;")
				+ "</error_description><report_time>" + System.currentTimeMillis() / 1000 + "</report_time></encode></report>";
		exchange(frame("JOBREPORT 1", xml));
	}

	static String frame(String command, String xml) {
		return command + "\r\nContentLength: " + xml.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + xml;
	}

	// one command per connection; the server answers and closes
	static String exchange(String message) throws IOException {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(args.getOrDefault("-hostip", "127.0.0.1"),
					Integer.parseInt(args.get("-hostport"))), Integer.parseInt(args.getOrDefault("-timeout", "5000")));
			s.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
			String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!reply.startsWith("CCP/1.0 200"))
				throw new IOException("server replied [" + reply + "] to " + message.split("\r\n")[0]);
			return reply;
		}
	}

	// reads "LINE\r\nContentLength: N\r\n\r\n" and N body bytes
	static String readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int length = -1;
		int headerEnd = -1;
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1) {
			buf.write(b, 0, n);
			String s = buf.toString(StandardCharsets.UTF_8);
			if (headerEnd < 0 && (headerEnd = s.indexOf("\r\n\r\n")) >= 0) {
				for (String line : s.substring(0, headerEnd).split("\r\n"))
					if (line.startsWith("ContentLength:"))
						length = Integer.parseInt(line.substring(14).trim());
			}
			if (headerEnd >= 0 && buf.size() - headerEnd - 4 >= Math.max(length, 0))
				break;
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	static String body(String message) {
		int i = message.indexOf("\r\n\r\n");
		return i < 0 ? "" : message.substring(i + 4);
	}

	// ---------------------------------------------------------------- helpers

	static double probeDuration(String source) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
				"-of", "default=noprint_wrappers=1:nokey=1", source).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (p.waitFor() != 0)
			throw new IOException("ffprobe: " + out);
		return Double.parseDouble(out.split("\\s+")[0]);
	}

	static Process start(List<String> cmd) throws IOException {
		log(String.join(" ", cmd));
		File ffmpegLog = new File(args.getOrDefault("-logpath", "transcoder.log") + ".ffmpeg");
		return new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(ffmpegLog)).start();
	}

	static int run(List<String> cmd) throws Exception {
		return start(cmd).waitFor();
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
	}

	static Element first(Document d, String name) throws IOException {
		NodeList l = d.getElementsByTagName(name);
		if (l.getLength() == 0)
			throw new IOException("no <" + name + "> in the job");
		return (Element) l.item(0);
	}

	static Element single(Document d, String name) {
		NodeList l = d.getElementsByTagName(name);
		return l.getLength() == 1 ? (Element) l.item(0) : null;
	}

	static Element single(Element e, String name) {
		NodeList l = e.getElementsByTagName(name);
		return l.getLength() == 1 ? (Element) l.item(0) : null;
	}

	static String text(Element e) {
		return e.getTextContent().trim();
	}

	static synchronized void log(String line) {
		try {
			log.write(new java.util.Date() + " " + line + "\n");
			log.flush();
		} catch (IOException e) {
			// the log is only for reading afterwards
		}
	}
}
