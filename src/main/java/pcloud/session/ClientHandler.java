/*
 * Serves one accepted connection for a TcpServer by reading a single framed command (a command
 * line, then for some commands a ContentLength line and a body), writing a reply chosen by the
 * command type, and closing its streams. Parsing also has side effects: JOBSTATUS copies a
 * duration into the attached job's playlist info, and JOBREPORT records its error code on the
 * server. After the reply, JOBREPORT stops the whole server session, with success meaning an error
 * code of "0"; other outcomes remove just this handler. setJob has to be called before the thread
 * starts for the duration update to reach a job.
 */
package pcloud.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.manifest.AckResponse;
import pcloud.manifest.BodyResponse;
import pcloud.manifest.JobQueryMessage;
import pcloud.manifest.JobReportMessage;
import pcloud.manifest.JobStatusMessage;
import pcloud.manifest.Message;
import pcloud.manifest.OkResponse;
import pcloud.manifest.PlainOkResponse;
import pcloud.manifest.Response;
import pcloud.manifest.TrxByeMessage;
import pcloud.playlist.VodPlaylist;
import pcloud.streamcache.StoppableThread;
import pcloud.vod.cache.CacheItem;

public class ClientHandler extends StoppableThread {
	private static Logger logger = LoggerFactory.getLogger(ClientHandler.class);
	private Socket socket = null;
	private String queryXml = "";
	private TcpServer server = null;
	private CacheItem job = null;

	public ClientHandler(Socket socket, String queryXml, TcpServer server) {
		try {
			// A 10 second read timeout makes a silent client's read throw instead of blocking
			// forever; if it cannot be set, the error is only logged and the handler is still
			// built.
			socket.setSoTimeout(10000);
		} catch (SocketException e) {
			logger.error(e.getMessage(), e);
		}
		this.socket = socket;
		this.queryXml = queryXml;
		this.server = server;
	}

	/**
	 * Closing the socket also makes a read blocked in doWork fail, which is how the server
	 * interrupts handlers.
	 */
	public final void close() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("e : [" + e.toString() + "]");
		}
	}

	@Override
	protected final void doWork() {
		// bServerClose becomes true only for JOBREPORT; bJobOk stays true unless a JOBREPORT
		// carries a code other than "0".
		boolean bServerClose = false;
		boolean bJobOk = true;
		InputStream is = null;
		try {
			is = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("[_doSomething] first pos - e : " + e.toString());
			return;
		}
		OutputStream os = null;
		try {
			Message cmd = readCommand(is);
			if (cmd == null) {
				logger.error("BaseCmd is null");
				return;
			}
			Response result = null;
			byte[] res = null;
			if (cmd.getType().equals("JOBQUERY")) {
				result = new BodyResponse(queryXml);
				res = result.toBytes();
			} else if (cmd.getType().equals("JOBSTATUS")) {
				result = new AckResponse();
				res = result.toBytes();
			} else if (cmd.getType().equals("JOBREPORT")) {
				result = new PlainOkResponse();
				res = result.toBytes();
			} else if (cmd.getType().equals("TRXBYE")) {
				result = new OkResponse();
				res = result.toBytes();
			}
			if (res != null) {
				os = socket.getOutputStream();
				os.write(res);
				os.flush();
			}
			// This runs after the reply is flushed, so the peer gets its answer before stopRunning
			// tears the session down.
			if (cmd.getType().equals("JOBREPORT")) {
				bServerClose = true;
				logger.debug("received job bye");
				JobReportMessage msg = (JobReportMessage) cmd;
				bJobOk = msg.getErrorCode().equals("0");
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception localException1) {
			}
			try {
				if (is != null)
					is.close();
			} catch (Exception localException2) {
			}
			// The finally block also runs on the null-command return above, so that path still
			// removes the handler from the server.
			if (bServerClose)
				server.stopRunning(bJobOk);
			else
				server.removeHandler(this);
		}
	}

	// Reads a command line, then a ContentLength line, then the body of that length.
	private Message readCommand(InputStream is) throws IOException {
		// nHeaderEndPos marks where the next unparsed line starts and nReadEndCheckRatio counts
		// the bytes buffered so far; bodyLen stays -1 until a ContentLength line is parsed.
		String cmd = null;
		int nHeaderEndPos = 0;
		int bodyLen = -1;
		int nReadEndCheckRatio = 0;
		int nLineCount = 0;
		boolean bParsingHeaderDone = false;

		int N = 8196;
		byte[] requestMessage = new byte[N];

		String bodyData = "";

		int N_Piece = 1024;
		byte[] tempBuff = new byte[N_Piece];

		boolean disconnect = false;

		int nRead = 0;
		int nTotalSize = 0;
		while ((nRead = is.read(tempBuff, 0, tempBuff.length)) != -1) {
			nTotalSize += nRead;

			// Grows the buffer by N bytes and copies only the filled part; one step is always
			// enough because a chunk holds at most 1024 bytes, less than N. Example: 8000 of 8196
			// bytes filled plus a 1024-byte read needs 9024, so capacity becomes 16392.
			if (nRead + nReadEndCheckRatio > requestMessage.length) {
				byte[] temp = new byte[requestMessage.length + N];
				System.arraycopy(requestMessage, 0, temp, 0, nReadEndCheckRatio);
				requestMessage = temp;
			}

			System.arraycopy(tempBuff, 0, requestMessage, nReadEndCheckRatio, nRead);
			nReadEndCheckRatio += nRead;

			if (!bParsingHeaderDone)
				for (int i = nHeaderEndPos; i < nReadEndCheckRatio; i++) {
					// A line ends at a CR LF pair and i is the index of the LF, so the text spans
					// nHeaderEndPos to i-2. Example: "JOBQUERY x\r\n" starting at 0 has its LF at
					// 11, giving length 10.
					if ((i <= 0) || (requestMessage[i] != 10) || (requestMessage[(i - 1)] != 13))
						continue;
					int length = i - 1 - nHeaderEndPos;
					if (length <= 0) {
						if ((cmd != null) && (!cmd.equals("JOBQUERY")) && (!cmd.equals("JOBSTATUS")))
							logger.info("Something Wrong - length(" + length + ")is zero in _parsingMessage, CMD: " + cmd);
					}

					byte[] message = new byte[length];
					System.arraycopy(requestMessage, nHeaderEndPos, message, 0, length);

					nLineCount++;
					nHeaderEndPos = i + 1;
					// The command is the text before the first space; a first line with no space
					// makes readCommand return null.
					if (nLineCount == 1) {
						String msgStr = new String(message);

						String cmd_temp = null;
						int cmd_pos = msgStr.indexOf(' ');
						if (-1 == cmd_pos) {
							logger.error("cannot resolve command : [" + msgStr + "]");
							cmd_temp = null;
						} else {
							cmd_temp = msgStr.substring(0, cmd_pos);
						}
						cmd = cmd_temp;

						if (cmd == null) {
							logger.error(">>>>>>>>>>>>>> command is null ");

							return null;
						}
					} else if (nLineCount == 2) {
						// JOBQUERY and TRXBYE carry no length or body, so their second line ends
						// the header and reading stops without waiting for more bytes.
						if ((cmd.equals("JOBQUERY")) || (cmd.equals("TRXBYE"))) {
							disconnect = true;
							bParsingHeaderDone = true;
							break;
						}

						// For the other commands the second line is "ContentLength: n"; an empty
						// line gives 0 and a malformed one -1.
						bodyLen = parseContentLength(new String(message));
						if ((cmd.equals("TRXBYE")) || (cmd.equals("JOBREPORT")))
							logger.info("CMD: " + cmd + " line - contents length : [" + bodyLen + "]");
					} else {
						// The third complete line ends the header, and the body starts right after
						// its CR LF.
						bParsingHeaderDone = true;
						break;
					}

				}
			if ((cmd == null) && (nLineCount > 0)) {
				logger.error("command is null");
				return null;
			}

			if (!bParsingHeaderDone) {
				logger.info("bParsingHeaderDone is false. Read More Buffer");
			}
			else {
				if (disconnect) {
					break;
				}

				// Keeps reading until at least bodyLen bytes follow the header. Example: bodyLen
				// 120 with 80 bytes buffered continues; with bodyLen -1 this check never waits.
				if (nReadEndCheckRatio - nHeaderEndPos < bodyLen) {
					continue;
				}

				// More bytes than declared are only logged and leave bodyData empty; the body is
				// kept only when the sizes match exactly.
				int temp = nReadEndCheckRatio - nHeaderEndPos - bodyLen;
				if (temp > 0) {
					logger.error("check length : [" + bodyLen + "], body size : [" + (nReadEndCheckRatio - nHeaderEndPos) + "]");
				}
				else {
					bodyData = new String(requestMessage, nHeaderEndPos, nReadEndCheckRatio - nHeaderEndPos);
				}

				break;
			}

		}

		// A stream that ends before the header is complete still reaches here with the command
		// from line one and is parsed with an empty body.
		if ((nTotalSize == 0) || (cmd == null)) {
			return null;
		}

		Message resultMessage = null;
		if (cmd.equals("JOBQUERY"))
			resultMessage = new JobQueryMessage();
		else if (cmd.equals("JOBSTATUS"))
			resultMessage = new JobStatusMessage();
		else if (cmd.equals("JOBREPORT"))
			resultMessage = new JobReportMessage();
		else if (cmd.equals("TRXBYE"))
			resultMessage = new TrxByeMessage();
		else {
			logger.error("unknown command : [" + cmd + "]");
			return null;
		}
		resultMessage.parse(bodyData);

		// The duration reaches the job's playlist info only when setJob supplied a job.
		if (cmd.equals("JOBSTATUS")) {
			JobStatusMessage msg = (JobStatusMessage) resultMessage;
			if (job != null) {
				VodPlaylist info = job.getInfo();
				info.setDuration(msg.getDuration());
			}
		}
		if (cmd.equals("JOBREPORT")) {
			JobReportMessage msg = (JobReportMessage) resultMessage;

			if (!msg.getErrorCode().equals("0")) {
				logger.error("error code : " + msg.getErrorCode());
				logger.error("error description : " + msg.getErrorDescription());
			}
			// A non-numeric error code makes parseInt throw out of readCommand; doWork then logs
			// it, sends no reply and removes the handler. A numeric code is stored before doWork
			// calls stopRunning, which reads it.
			server.setError(Integer.parseInt(msg.getErrorCode()), msg.getErrorDescription());
		}
		logger.debug("command : [" + cmd + "]");
		logger.debug(bodyData);

		return resultMessage;
	}

	/**
	 * Returns the trimmed integer after the colon of a "ContentLength" field, 0 for an empty line,
	 * and -1 for a missing colon, another field name or a bad number. Example: "ContentLength: 42"
	 * gives 42.
	 */
	private static int parseContentLength(String msgStr) {
		try {
			if (msgStr.length() == 0)
				return 0;
			int pos = msgStr.indexOf(':');
			if (-1 == pos) {
				logger.error("cannot resolve ContentLength : [" + msgStr + "]");
				return -1;
			}
			String field = msgStr.substring(0, pos);
			if (!field.equals("ContentLength")) {
				logger.error("unknown field : [" + field + "]");
				return -1;
			}

			String value = msgStr.substring(pos + 1);

			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return -1;
	}

	public final void setJob(CacheItem job) {
		this.job = job;
	}
}
