package pcloud.upload;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import link.util.crypto.HashUtil;
import link.util.system.SystemPaths;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a multipart upload whose files may be sent again from where an earlier attempt stopped.
 * Each file goes to an intermediate file named after the session and the file, so a resumed upload
 * finds the part already received; progress is kept in the session through UploadProgressListener.
 */
public class ResumableFileUpload extends FileUploadBase {
	private static Logger log = LoggerFactory.getLogger(ResumableFileUpload.class);

	private FileItemFactory fileItemFactory;

	public ResumableFileUpload(FileItemFactory factory) {
		this.fileItemFactory = factory;
	}

	public FileItemFactory getFileItemFactory() {
		return fileItemFactory;
	}

	public void setFileItemFactory(FileItemFactory factory) {
		this.fileItemFactory = factory;
	}

	// a file cut off before continues from the part that getResumableSession kept as the session's resume file
	static File interFileOf(String sessionKey, String fileName) {
		// The path depends only on the session key and a hash of the file name, so the same file
		// in the same session maps to the same path on every attempt. A null name is hashed as "".
		File inter = new File(SystemPaths.tempPath, sessionKey + "_" + HashUtil.hash(fileName == null ? "" : fileName) + ".inter");
		File resume = new File(SystemPaths.tempDir, sconnect.io.File.MD5("resume_" + sessionKey + ".res"));
		// The resume file is moved in only when no intermediate file exists yet, so bytes already
		// there are never replaced. If the rename fails, the intermediate file stays absent and
		// the upload starts from zero.
		if (resume.isFile() && !inter.exists()) {
			resume.renameTo(inter);
		}
		return inter;
	}

	public List parseUpload(ServletRequestContext ctx, long contentLength, String sessionKey, String statusKey) {
		List items = new ArrayList();
		// The listener is set before the iterator is created, so progress is reported from the
		// first bytes read.
		UploadProgressListener listener = new UploadProgressListener(sessionKey, statusKey);
		setProgressListener(listener);
		try {
			FileItemIterator iterator = getItemIterator(ctx);
			while (iterator.hasNext()) {
				FileItemStream stream = iterator.next();
				FileItem item;
				if (stream.isFormField()) {
					item = fileItemFactory.createItem(stream.getFieldName(), stream.getContentType(), true, stream.getName());
				} else {
					ResumableFileItem fileItem = new ResumableFileItem(stream.getFieldName(), stream.getContentType(), stream.getName(),
							interFileOf(sessionKey, stream.getName()));
					// This must run before getOutputStream and the copy, because it reads
					// isResumed and the intermediate file's length before new bytes are appended.
					listener.recordUpload(fileItem, stream, statusKey);
					item = fileItem;
				}
				InputStream in = stream.openStream();
				OutputStream out = item.getOutputStream();
				try {
					IOUtils.copy(in, out);
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
				if (item instanceof ResumableFileItem) {
					((ResumableFileItem) item).setHeaders(stream.getHeaders());
				}
				items.add(item);
			}
		} catch (Exception e) {
			log.error("Upload of " + contentLength + " bytes stopped: " + e.getMessage(), e);
		}
		return items;
	}
}
