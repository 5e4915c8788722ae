package link.util.system;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandExecutor {
	private static Logger log = LoggerFactory.getLogger(CommandExecutor.class);

	// runs the command; with wait the call returns once it has ended
	public int execute(String[] cmd, boolean wait) throws IOException, InterruptedException {
		log.info("execute: " + String.join(" ", cmd));
		Process process = new ProcessBuilder(cmd).inheritIO().start();
		if (!wait) {
			return 0;
		}
		return process.waitFor();
	}
}
