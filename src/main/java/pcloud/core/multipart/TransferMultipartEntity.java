package pcloud.core.multipart;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import pcloud.upload2.FilePart;
import pcloud.upload2.UploadProgressListener;

/**
 * Multipart body of a device-to-device upload: each file part reports its progress into the upload session.
 */
@SuppressWarnings("deprecation")
public class TransferMultipartEntity extends MultipartEntity {
	private final UploadProgressListener listener = new UploadProgressListener();
	private int nextIndex = 0;

	public TransferMultipartEntity(HttpMultipartMode mode, String boundary, Charset charset) {
		super(mode, boundary, charset);
	}

	/** Binds the progress to the session; fileIndex is the index of the first file in this body. */
	public final void setSession(String sessionId, int fileIndex, String groupId) {
		listener.setSession(sessionId, groupId);
		nextIndex = fileIndex;
	}

	/** Bytes already sent in an earlier attempt and the total of the session. */
	public final void setByteCounts(long sent, long total) {
		listener.setByteCounts(sent, total);
	}

	/** Adds a file; offset is where a resumed file starts (-1 when it is sent whole). */
	public final void addFilePart(FilePart part, long offset) {
		part.setPartIndex(nextIndex++);
		part.attachListener(listener);
		addPart("file", part);
	}
}
