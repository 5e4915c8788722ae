/*
 * Holds one uploaded file on disk, never in memory. The constructor notes whether the intermediate
 * file already has bytes, and getOutputStream then appends to them or starts the file afresh.
 * Every read (stream, bytes, string, size) goes back to that file. write moves the file to its
 * destination and delete removes it, so reads only see the data before either call.
 */
package pcloud.upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.io.FileUtils;

/**
 * An uploaded file kept in an intermediate file; an upload that was cut off and is sent again
 * from where it stopped is appended to the part already received.
 */
public class ResumableFileItem implements FileItem {
	private static final long serialVersionUID = 1L;

	private String fieldName;
	private final String contentType;
	private final String name;
	private boolean formField = false;
	private final File interFile;
	private final boolean resumed;
	private FileItemHeaders headers;

	public ResumableFileItem(String fieldName, String contentType, String name, File interFile) {
		this.fieldName = fieldName;
		this.contentType = contentType;
		this.name = name;
		this.interFile = interFile;
		// Decided once, here. A 4096-byte file gives true, so later bytes are appended to it. A
		// missing or empty file gives false.
		this.resumed = interFile.isFile() && interFile.length() > 0;
	}

	public File getInterFile() {
		return interFile;
	}

	public boolean isResumed() {
		return resumed;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(interFile);
	}

	public String getContentType() {
		return contentType;
	}

	public String getName() {
		return name == null ? "" : name;
	}

	public boolean isInMemory() {
		return false;
	}

	public long getSize() {
		// Counts the part received in an earlier attempt too, and is 0 when the file is absent.
		return interFile.length();
	}

	public byte[] get() {
		try {
			return FileUtils.readFileToByteArray(interFile);
		} catch (IOException e) {
			// A failed read gives an empty array, the same result as an empty file.
			return new byte[0];
		}
	}

	public String getString(String encoding) throws UnsupportedEncodingException {
		return new String(get(), encoding);
	}

	public String getString() {
		return new String(get());
	}

	public void write(File file) throws Exception {
		// moveFile refuses an existing destination, so that file is deleted first.
		if (file.exists() && !file.delete()) {
			throw new IOException("Cannot replace " + file);
		}
		FileUtils.moveFile(interFile, file);
	}

	public void delete() {
		interFile.delete();
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String name) {
		this.fieldName = name;
	}

	public boolean isFormField() {
		return formField;
	}

	public void setFormField(boolean state) {
		this.formField = state;
	}

	// appends to the part received before when the upload is resumed
	public OutputStream getOutputStream() throws IOException {
		// Makes missing parent folders first, since opening the stream fails without them.
		File parent = interFile.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		return new FileOutputStream(interFile, resumed);
	}

	public FileItemHeaders getHeaders() {
		return headers;
	}

	public void setHeaders(FileItemHeaders headers) {
		this.headers = headers;
	}
}
