/*
 * Downloads one file from an external storage URL into a temp file, moves it to the path given by
 * the request's name, and can then ask a tray agent to open it, keeping a shared transfer
 * session's byte counts and status current. The request must be set through uploadAndDelete before
 * the thread runs, since run and isSessionActive both read that field. run disables power saving,
 * resets the sent bytes, calls performPut, and then marks the session COMPLETED. On every
 * non-resumed exit, run removes this transmitter from ExternalGatewayService and re-enables power
 * saving. performPut handles 500, 503 and 400 responses, and I/O errors that are neither
 * interruptions nor pauses, by sleeping and calling itself again, with the attempts counted on the
 * request.
 */
package pcloud.transfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.core.Response.Status;

import link.util.agent.ASPAgentClient;
import link.util.system.HttpClientFactory;
import link.util.system.MimeTypes;
import link.util.system.SystemPaths;
import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import pcloud.signin.SignInManager;

public final class ExternalStorageDownloadThread extends ExternalTransmitThread {
    /**
     * Set by uploadAndDelete and null until then; run and performPut read it without a null check,
     * so it must be set before the thread starts.
     */
    private TransferRequest xstorage = null;

    public final void uploadAndDelete(TransferRequest request) {
        this.xstorage = request;
    }

    public ExternalStorageDownloadThread(String groupId) {
        super(groupId);
    }

    /**
     * Returns what ensureAuthKey reports for the stored request, so it only has a meaningful
     * result after uploadAndDelete.
     */
    public final String isSessionActive() {
        return ensureAuthKey(this.xstorage);
    }

    @Override
    public final void run() {
        // A resumed thread hands off to retransmit2 and returns before the try, so the finally
        // block below does not run and this path neither removes the transmitter nor re-enables
        // power saving.
        if (resumed) {
            retransmit2();
            return;
        }
        logger.info("ExternalStorage transmission starts");
        try {
            SignInManager.disablePowerSave();
            // Counters start from zero for a fresh transfer, and updateSessionForFile gets index 0
            // because this thread holds a single request.
            session.setTotalBytesSent(0L);
            updateSessionForFile(0, this.xstorage);
            // Many of performPut's failure branches write their own STOPPED status, so a false
            // result is only logged here and the status is left as performPut set it.
            if (!performPut(this.xstorage)) {
                logger.error("Fail to get file");
                return;
            }
            logger.info("Transmit COMPLETED");
            try {
                // A null status or a DELETED session returns before COMPLETED is written, though
                // the finally block still runs. Otherwise totalBytesSent takes totalBytes,
                // currentBytesSent takes currentBytes and remainingTime becomes 0 before the
                // session is persisted.
                JSONObject status = session.getStatus(this.groupId);
                if (status == null) {
                    return;
                }
                if (status.getString("status").equals("DELETED")) {
                    logger.error("Already Deleted Session");
                    return;
                }
                status.put("totalBytesSent", status.get("totalBytes"));
                status.put("currentBytesSent", status.get("currentBytes"));
                status.put("remainingTime", 0);
                this.session.persist();
            } catch (Exception e) {
                this.logger.error(e.getMessage(), e);
            }
            updateSessionStatus("COMPLETED", "", "");
        } catch (Exception e2) {
            // An exception that arrives while paused leaves the status alone, so a pause is not
            // reported as a stop.
            if (!this.paused) {
                updateSessionStatus("STOPPED", "ETC", "-800020");
            }
            this.logger.error(e2.getMessage(), e2);
        } finally {
            // Runs on every exit of a non-resumed transfer, including the early returns above.
            ExternalGatewayService.removeTransmitter(this.session, this.groupId);
            SignInManager.enablePowerSave();
            this.logger.info("ExternalStorage transmission ends and remove thread");
        }
    }

    /**
     * Sends the GET, streams the body into a temp file and moves it into place, returning true on
     * success. Each retry recurses with the same request, so the retry counter builds up across
     * attempts and the caller receives the last attempt's result.
     */
    private boolean performPut(TransferRequest request) {
        logger.info("performGET(start)");
        String checkAuthKey = checkAuthKey(request);
        // Nothing is fetched unless checkAuthKey returns exactly OK, and this path writes no
        // session status.
        if (!checkAuthKey.equals("OK")) {
            return false;
        }
        HttpEntity httpEntity = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File file = null;
        File file2 = null;
        boolean success = true;
        String hostUrl = buildHostUrl(request);
        this.httpClient = HttpClientFactory.getInstance().createHttpClient();
        ((AbstractHttpClient) this.httpClient).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        // This check sits outside the try, so its return skips the finally cleanup.
        if (hostUrl == null) {
            this.logger.error("[performGET] HostURL is null");
            updateSessionStatus("STOPPED", "ETC", "-800013");
            return false;
        }
        try {
            if (request.getTargetUri() == null) {
                this.logger.error("[performGET] TargetURI is null");
                updateSessionStatus("STOPPED", "ETC", "-800013");
                return false;
            }
            // Encoded ampersands are turned back into plain ones before parsing, e.g.
            // a?x=1&amp;y=2 becomes a?x=1&y=2. A malformed result goes to the URISyntaxException
            // handler.
            this.getRequest = new HttpGet(new URI(request.getTargetUri().replaceAll("&amp;", "&")));
            this.getRequest.setHeader("User-Agent", "Storage Client/1.0");
            applyHeaders(this.getRequest, request);
            applyParams(this.getRequest, request);
            HttpResponse response;
            // A failed execute is reported as a network stop and is not retried, unlike an
            // IOException that happens while the body is being read.
            try {
                response = this.httpClient.execute(this.getRequest);
            } catch (Exception e2) {
                this.logger.error(new StringBuilder("External Storage GET Error: ").append(e2.getMessage()).toString(), e2);
                updateSessionStatus("STOPPED", "NETWORK", "-800014");
                return false;
            }
            httpEntity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            // Success is any status code the request lists as acceptable, not only 200; every
            // other code goes to the error branch.
            if (request.getStatusCodes().contains(statusCode)) {
                long contentLength;
                if (httpEntity != null) {
                    inputStream = httpEntity.getContent();
                    contentLength = httpEntity.getContentLength();
                } else {
                    // With no entity, the size is 0 and no stream is opened, so an empty temp file
                    // is written, which the DAA step later deletes.
                    contentLength = 0L;
                }
                // getContentLength is negative when the server sends no length, and that value is
                // passed to the session and the request as it is.
                this.session.setThreshold(contentLength);
                this.session.setTotalBytes(contentLength);
                updateTotalBytes(request, contentLength);
                String tempDir = SystemPaths.tempDir;
                String tempName = sconnect.io.File.MD5(request.getName() + "_" + System.currentTimeMillis()) + ".tmp";
                this.logger.info(new StringBuilder("DAA_TEMP:").append(tempName).toString());
                file = new File(tempDir, tempName);
                // If the temp directory cannot be created, the FileOutputStream constructor throws
                // FileNotFoundException, which the IOException handler below treats like any other
                // I/O error.
                file.getParentFile().mkdirs();
                fileOutputStream = new FileOutputStream(file);
                // Copies the body in 512 KiB chunks and records each chunk in the session as it is
                // written, so progress advances during the download.
                byte[] buffer = new byte[524288];
                int read = 0;
                if (inputStream != null) {
                    while (true) {
                        read = inputStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        fileOutputStream.write(buffer, 0, read);
                        this.session.recordBytes(read);
                    }
                }
                // The output is flushed and closed before the move so the moved file is complete.
                // A second close in the finally block does nothing.
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (httpEntity != null) {
                    // Consuming the entity finishes reading the response before the file is moved.
                    EntityUtils.consume(httpEntity);
                }
                try {
                    String mimeType = MimeTypes.fromPath(request.getName());
                    // Image files, judged by the MIME type of the request name, are replaced by
                    // whatever file resizeImage returns. file is reassigned so that the cleanup
                    // deletes that file.
                    if (mimeType.contains("image")) {
                        file = resizeImage(file, request);
                    }
                    // The request name is used as the destination path. FileUtils.moveFile throws
                    // FileExistsException when that path is taken; that case deletes the temp file
                    // but carries on, so the existing file is still offered to the agent.
                    file2 = new File(request.getName());
                    FileUtils.moveFile(file, file2);
                    // For DAA, a zero-length download is deleted rather than left behind, and a
                    // non-empty file is made read-only. Any other action keeps the moved file
                    // unchanged and only logs.
                    if (request.getAction().equals("DAA")) {
                        if (file2.length() == 0) {
                            file2.delete();
                        } else {
                            file2.setReadOnly();
                        }
                    } else {
                        this.logger.error("Error: undefined case in DownloadStorageFileThread");
                    }
                } catch (Exception e) {
                    this.logger.error(e.getMessage(), e);
                    if (file != null) {
                        file.delete();
                    }
                    if (!(e instanceof FileExistsException)) {
                        updateSessionStatus("STOPPED", "ETC", "-80001B");
                        return false;
                    }
                }
                // Unless the content type is NO_ACTION, the tray agent is asked to play the file
                // with FILE_PLAY, then with MEDIA_PLAY if the result is ERROR. A null reply means
                // no agent answered, and agent failures do not change the return value.
                if (!request.getContentType().equals("NO_ACTION")) {
                    String path = file2.getPath();
                    try {
                        JSONObject jSONObject = ASPAgentClient.sendtoTrayAgent("FILE_PLAY", path);
                        if (jSONObject == null) {
                            this.logger.error("Cannot execute - no agent running");
                        } else if (jSONObject.getString("result").equalsIgnoreCase("ERROR")) {
                            ASPAgentClient.sendtoTrayAgent("MEDIA_PLAY", path);
                        }
                    } catch (Exception ignored) {
                        this.logger.error("DownloadStorageFileThread Play error");
                    }
                }
            } else {
                // For 500 and 503 the entity is consumed and the client shut down, so the
                // recursive call builds a fresh client. Retry-After is only logged and does not
                // set the delay.
                if (statusCode == Status.SERVICE_UNAVAILABLE.getStatusCode() || statusCode == Status.INTERNAL_SERVER_ERROR.getStatusCode()) {
                    this.logger.error(new StringBuilder("External Storage Error: ").append(response.toString()).toString());
                    Header[] headers = response.getHeaders("Retry-After");
                    if (headers != null && headers.length > 0) {
                        String value = headers[0].getValue();
                        this.logger.error(new StringBuilder("Retry-After: ").append(value).toString());
                    }
                    request.incrementRetries();
                    // Retries continue while the count is at most DEFAULT_RETRIES. Once the count
                    // goes over, control falls through to the STOPPED status below.
                    if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES) {
                        this.logger.error(response.getStatusLine() + ":retry GET:");
                        try {
                            if (httpEntity != null) {
                                EntityUtils.consume(httpEntity);
                            }
                            this.httpClient.getConnectionManager().shutdown();
                        } catch (Exception ignored) {
                        }
                        this.httpClient = null;
                        // back off longer with every retry
                        try {
                            // The delay is the retry count times 2000 ms, e.g. 2 s after the first
                            // failure and 4 s after the second. An interrupt only cuts the sleep
                            // short.
                            Thread.sleep(request.getRetries() * 2000);
                        } catch (InterruptedException ignored) {
                        }
                        // The outer call's finally block still runs after this returns. By then
                        // the inner call has already shut down and nulled httpClient, and this
                        // branch never opened a stream, so nothing is left for that block to
                        // release.
                        return performPut(request);
                    }
                } else if (statusCode == 400) {
                    this.logger.error(new StringBuilder("External Storage Error: ").append(response.toString()).toString());
                    request.incrementRetries();
                    if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES) {
                        this.logger.error(response.getStatusLine() + ":retry GET:");
                        try {
                            if (httpEntity != null) {
                                EntityUtils.consume(httpEntity);
                            }
                            this.httpClient.getConnectionManager().shutdown();
                        } catch (Exception ignored) {
                        }
                        this.httpClient = null;
                        try {
                            Thread.sleep(request.getRetries() * 2000);
                        } catch (InterruptedException ignored) {
                        }
                        request.resetTouch();
                        return performPut(request);
                    }
                } else {
                    this.logger.error(new StringBuilder("External Storage Error: ").append(response.toString()).toString());
                }
                this.logger.error(new StringBuilder("Request URI ").append(this.getRequest.getURI().toString()).toString());
                // The default code is 926 followed by the status, e.g. a 404 gives 926404. When
                // the request has headers, the code is parsed from the response body instead,
                // falling back to the same 926 form if the parser returns null.
                String errorCode = new StringBuilder("926").append(Integer.toString(statusCode)).toString();
                String errorType = "NETWORK";
                if (httpEntity != null) {
                    String body = EntityUtils.toString(httpEntity);
                    if (request.hasHeaders() && (errorCode = ResponseCodeParser.parseXmlResponseCode(body, request)) == null) {
                        errorCode = new StringBuilder("926").append(statusCode).toString();
                    }
                }
                updateSessionStatus("STOPPED", errorType, errorCode);
                return false;
            }
        } catch (IOException e3) {
            this.logger.error(new StringBuilder("External Storage GET Error: ").append(e3.getMessage()).toString(), e3);
            // Interrupted I/O and paused transfers are not retried, so they are not restarted
            // here.
            if (!(e3 instanceof InterruptedIOException) && !this.paused) {
                request.incrementRetries();
                if (request.getRetries() <= TransferRequest.DEFAULT_RETRIES) {
                    this.logger.error("IOException retry GET:");
                    // Before a retry, the streams, the client and the partial temp file are
                    // released, and the next attempt writes to a new temp name.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    try {
                        if (this.httpClient != null) {
                            this.httpClient.getConnectionManager().shutdown();
                        }
                    } catch (Exception ignored) {
                    }
                    this.httpClient = null;
                    if (file != null) {
                        file.delete();
                    }
                    try {
                        Thread.sleep(request.getRetries() * 2000);
                    } catch (InterruptedException ignored) {
                    }
                    return performPut(request);
                }
            }
            // When no retry happens, markFailure gets the destination and temp files, and either
            // may still be null if the error came early.
            success = false;
            markFailure(file2, file);
        } catch (URISyntaxException e4) {
            this.logger.error(new StringBuilder("External Storage GET Error: ").append(e4.getMessage()).toString(), e4);
            success = false;
            updateSessionStatus("STOPPED", "NETWORK", "-800019");
        } catch (IllegalArgumentException e5) {
            this.logger.error(new StringBuilder("External Storage GET Error: ").append(e5.getMessage()).toString(), e5);
            success = false;
            updateSessionStatus("STOPPED", "NETWORK", "-80001A");
        } catch (Exception e6) {
            this.logger.error(new StringBuilder("External Storage GET Error: ").append(e6.getMessage()).toString(), e6);
            success = false;
            updateSessionStatus("STOPPED", "ETC", "-80001B");
        } finally {
            // release streams, client and temp file on every path
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            try {
                if (this.httpClient != null) {
                    this.httpClient.getConnectionManager().shutdown();
                }
            } catch (Exception ignored) {
            }
            this.httpClient = null;
            // After a successful move the temp path no longer exists, so this delete only removes
            // files left by failed or partial attempts.
            if (file != null) {
                file.delete();
            }
        }
        this.logger.debug("performGET(end)");
        return success;
    }
}
