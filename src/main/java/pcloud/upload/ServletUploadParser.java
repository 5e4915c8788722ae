/*
 * Adapts a servlet request to the resumable upload parser by wrapping it in a file-upload request
 * context and passing the parsed Content-length header, with the session and status keys, to
 * parseUpload. A missing or non-numeric header makes parseLong throw before parsing starts.
 */
package pcloud.upload;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

public class ServletUploadParser extends ResumableFileUpload {
	
	public ServletUploadParser(FileItemFactory factory) {
		super(factory);
	}

	public final List parseRequest(HttpServletRequest req, String sessionKey, String statusKey) {
		ServletRequestContext ctx = new ServletRequestContext(req);
		long contentLength = Long.parseLong(req.getHeader("Content-length"));
		return parseUpload(ctx, contentLength, sessionKey, statusKey);
	}
}
