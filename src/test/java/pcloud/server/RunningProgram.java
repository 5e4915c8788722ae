/*
 * Starts pcloud.server.Program in a child JVM and returns only once it answers HTTP; close stops
 * it. start builds the command from this JVM's java binary, library path and class path plus extra
 * -D options, puts stubs/bin first on PATH, points REGISTRY_DIR into the home and sends all output
 * to home/program.out.
 */
package pcloud.server;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program started as its README says, in a child JVM with its own home, for tests that drive it over HTTP.
 */
public class RunningProgram implements AutoCloseable {
	public final File home;
	public final Process process;

	private RunningProgram(File home, Process process) {
		this.home = home;
		this.process = process;
	}

	public static RunningProgram start(File home, String... systemProperties) throws Exception {
		home.mkdirs();
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
		cmd.add("-Dorbitshare.home=" + home.getAbsolutePath());
		cmd.add("-Dorbitshare.ssdp.address=" + System.getProperty("orbitshare.ssdp.address"));
		// The extra properties go before -cp so the child reads them as JVM options rather than as
		// program arguments.
		cmd.addAll(Arrays.asList(systemProperties));
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "pcloud.server.Program"));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("REGISTRY_DIR", new File(home, "registry").getAbsolutePath());
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File(home, "program.out"));
		RunningProgram program = new RunningProgram(home, pb.start());
		// Up to 600 polls 100 ms apart, about 60 s; a 400 for info?callback=f shows the HTTP
		// server is up. If the child exits or time runs out, it is stopped and start throws.
		for (int i = 0; i < 600 && program.process.isAlive(); i++) {
			if (status("http://127.0.0.1:16716/api/pCloud/device/info?callback=f") == 400) {
				return program;
			}
			Thread.sleep(100);
		}
		program.close();
		throw new IllegalStateException("program did not start, see " + new File(home, "program.out"));
	}

	public static int status(String url) {
		try {
			return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
		} catch (Exception e) {
			// 0 stands for any connection failure.
			return 0;
		}
	}

	public void close() throws Exception {
		process.destroy();
		// A normal destroy first, then a forced kill after 60 s, so close never returns with the
		// child still running.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}
	}
}
