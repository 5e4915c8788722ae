/*
 * Multipart file part that writes its file to the request stream in 512 KiB chunks and reports
 * each chunk to a TransferProgress listener, so upload progress follows the bytes actually sent.
 * setListener must be called before writeTo, and the transfer encoding is always binary.
 */
package pcloud.transfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;

public final class ProgressFileBody extends FileBody {
    private TransferProgress listener;

    @Override
    public final String getCharset() {
        return super.getCharset();
    }

    @Override
    public final String getFilename() {
        return super.getFilename();
    }

    public final String getTransferEncoding() {
        return "binary";
    }

    public ProgressFileBody(File file, String filename, String mimeType, String charset) {
        super(file, filename, mimeType, charset);
    }

    public final void setListener(TransferProgress listener) {
        this.listener = listener;
    }

    /**
     * Totals are flushed once before the first chunk, and then each chunk is recorded after it is
     * written. A JSONException from the listener also becomes InterruptedIOException. The file
     * stream is closed at end of input, and also on any failure before the error is rethrown.
     */
    @Override
    public final void writeTo(OutputStream outputStream) throws IOException {
        if (outputStream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream inputStream = super.getInputStream();
        try {
            try {
                this.listener.flushTotals();
                byte[] buffer = new byte[524288];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read != -1) {
                        outputStream.write(buffer, 0, read);
                        this.listener.recordBytes(read);
                    } else {
                        outputStream.flush();
                        try {
                            inputStream.close();
                            return;
                        } catch (IOException ignored) {
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                throw e;
            } catch (NullPointerException ignored) {
                // a missing listener means the transfer was cancelled
                throw new InterruptedIOException();
            } catch (JSONException ignored) {
                throw new InterruptedIOException();
            }
        } catch (Throwable throwable) {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            throw throwable;
        }
    }
}
