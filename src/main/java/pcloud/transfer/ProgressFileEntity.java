/*
 * HTTP entity that sends a whole file as the request body in 512 KiB chunks and reports each chunk
 * to a TransferProgress listener, which must be set through setListener before writeTo runs.
 */
package pcloud.transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;
import org.json.JSONException;

public final class ProgressFileEntity extends FileEntity {
    private TransferProgress listener;

    public ProgressFileEntity(File file, String contentType) {
        super(file, (String) null);
    }

    public final void setListener(TransferProgress listener) {
        this.listener = listener;
    }

    /**
     * Opens a new FileInputStream on each call and closes it in finally on every exit. Listener
     * totals are flushed before the first chunk, and a JSONException from the listener is rethrown
     * as InterruptedIOException.
     */
    public final void writeTo(OutputStream outputStream) throws IOException {
        if (outputStream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream fileInputStream = new FileInputStream(super.file);
        try {
            this.listener.flushTotals();
            byte[] buffer = new byte[524288];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read != -1) {
                    outputStream.write(buffer, 0, read);
                    this.listener.recordBytes(read);
                } else {
                    outputStream.flush();
                    return;
                }
            }
        } catch (NullPointerException ignored) {
            // a missing listener means the transfer was cancelled
            throw new InterruptedIOException();
        } catch (IOException e) {
            throw e;
        } catch (JSONException ignored) {
            throw new InterruptedIOException();
        } finally {
            fileInputStream.close();
        }
    }
}
