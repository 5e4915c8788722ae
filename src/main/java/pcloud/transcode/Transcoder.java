/*
 * Runs one external encoder process for a file, profile and peer, and records its state in status.
 * launch builds the command line and starts the process, and the thread's doWork then waits for it
 * to exit and records completion or reports an abnormal exit to the peer's TcpServer. terminate is
 * called from another thread; it ends the process and raises forcedStop so doWork does not treat
 * the kill as an error.
 */
package pcloud.transcode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.util.system.SystemSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.session.ServerCache;
import pcloud.session.TcpServer;
import pcloud.streamcache.StoppableThread;

public class Transcoder extends StoppableThread {

	private static Logger logger = LoggerFactory.getLogger(Transcoder.class);

	/**
	 * 인코딩 처리기
	 */
	private Process process = null;

	/**
	 * 파일 Id
	 */
	private String fileId = "";

	/**
	 * 인코딩 프로파일 Id
	 */
	private String profileId = "";

	/**
	 * 피어 Id
	 */
	private String peerId = "";

	/**
	 * 미디어 형식
	 */
	private String mediaType = "";

	/**
	 * 강제 중지 플래그
	 */
	private boolean forcedStop = false;

	/**
	 * 상태
	 */
	private int status = 0; /* 0:초기값 1:인코딩중 100:완료 101:오류 102:강제중지 */

	/**
	 * The -clientport and -serviceversion arguments are added only when this is enabled before
	 * launch; clientPort starts at -1, so setClientPort must also be called first.
	 */
	private boolean clientPortEnabled = false;

	private int clientPort = -1;

	/**
	 * 생성자
	 */
	public Transcoder(String fileId, String profileId, String peerId,
			String mediaType) {
		this.fileId = fileId;
		this.profileId = profileId;
		this.peerId = peerId;
		this.mediaType = mediaType;
	}

	/**
	 * 파일 Id
	 * 
	 * @return
	 */
	public final String getFileId() {
		return fileId;
	}

	/**
	 * 인코딩 프로파일 Id
	 * 
	 * @return
	 */
	public final String getProfileId() {
		return profileId;
	}

	/**
	 * 피어 Id
	 * 
	 * @return
	 */
	public final String getPeerId() {
		return peerId;
	}

	/** 미디어 형식 */
	public final String getMediaType() {
		return mediaType;
	}

	/**
	 * 인코딩 처리기를 가동한다.
	 * 
	 * @param executablePath
	 * @param hostPort
	 * @param timeout
	 * @return
	 */
	public final boolean launch(String executablePath, int hostPort, int timeout) {

		StringBuffer sb = new StringBuffer();
		// The path is quoted so the tokenizer below keeps it as one argument even if it contains
		// spaces; the extra blank after it does no harm because tokens split on any whitespace.
		sb.append("\"");
		sb.append(executablePath);
		sb.append("\"");
		sb.append(" ");
		sb.append(" -hostip ");
		sb.append("127.0.0.1");
		sb.append(" -hostport ");
		sb.append(hostPort);

		if (clientPortEnabled) {
			sb.append(" -clientport ");
			sb.append(clientPort);
			sb.append(" -serviceversion ");
			sb.append("15");
		}

		sb.append(" -timeout ");

		sb.append(timeout);

		sb.append(" -logpath ");

		String logPath = String.format("\"%s%stranscoder.log\"",
				SystemSettings.getLogDirectory(), File.separator);

		sb.append(logPath);

		// The priority class is passed only for the music profile and only when the configured
		// value is 0, 1 or 2.
		if (this.profileId != null
				&& this.profileId.equalsIgnoreCase("music")
				&& SystemSettings.getPriorityClass() >= 0
				&& SystemSettings.getPriorityClass() < 3) {

			sb.append(" -priorityclass ");
			sb.append(SystemSettings.getPriorityClass());
		}

		try {
			Runtime runtime = Runtime.getRuntime();
			logger.info("command : [" + sb.toString() + "]");
			List<String> command = new ArrayList<String>();
			// A quoted run becomes one argument without its quotes, and any other run of non-blank
			// characters is its own argument; for example "/opt/a b/enc" -hostport 9000 yields
			// /opt/a b/enc, -hostport and 9000.
			Matcher token = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(sb);
			while (token.find())
				command.add(token.group(1) != null ? token.group(1) : token.group(2));
			process = runtime.exec(command.toArray(new String[0]));
			this.status = 1;
		} catch (Exception exception) {
			return false;
		}

		try {
			// If closing any stream fails, the method returns false although the process is
			// already running and status is 1.
			process.getErrorStream().close();
			process.getOutputStream().close();
			process.getInputStream().close();
		} catch (Exception exception) {
			return false;
		}
		return true;
	}

	/**
	 * 인코딩 처리기를 종료한다.
	 */
	public final void terminate() {

		int exitValue = 0;

		try {
			// Process.exitValue throws IllegalThreadStateException while the process is still
			// alive, so the catch branch is the path that kills it.
			exitValue = process.exitValue();
			logger.info("The processor is terminated normally " + process);
			logger.info("exit code : [" + exitValue + "]");
			status = 100;
		} catch (IllegalThreadStateException e) {
			// Set before destroy so that doWork, whose waitFor then returns a nonzero code, skips
			// the abnormal-exit report.
			forcedStop = true;

			process.destroy();
			logger.info("The processor is terminated forcibly " + process);
			status = 102;
		}
	}

	/**
	 * 인코딩 처리기의 종료를 대기한다.
	 */
	@Override
	protected final void doWork() {

		logger.info("start running");

		int exitValue = 0;
		try {
			// process must already be set by launch, which is why the manager starts this thread
			// only after a successful launch.
			exitValue = process.waitFor();

			logger.info("exit code : [" + exitValue + "]");

			if (exitValue == 0) {
				status = 100;
			}

			else {

				if (!forcedStop) {

					TcpServer server = ServerCache.getInstance().getOrCreate(
							fileId, profileId, peerId);

					if (server == null) {
						// With no server, the method returns early and status is not set to 101.
						return;
					}

					logger.info("The encoder is terminated abnormally");

					server.setError(5000,
							"The encoder is terminated abnormally");

					server.stopRunning(false);

					status = 101;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		logger.info("stop running");
	}

	public final void setStatus(int value) {

		// Any value outside the listed codes is logged and ignored, so the previous status is
		// kept.
		switch (value) {

		case 0:
		case 1:
		case 2:
		case 100:
		case 101:
		case 102:
			status = value;
			break;
		default:
			logger.error("transcoder is undefined status");
		}
	}

	public final int getStatus() {
		return status;
	}

	public final void setClientPort(int clientPort) {
		this.clientPort = clientPort;
	}

	public final void enableClientPort(boolean enabled) {
		this.clientPortEnabled = enabled;
	}
}
