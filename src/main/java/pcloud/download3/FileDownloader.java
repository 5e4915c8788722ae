/*
 * Fetches one file over HTTP GET into a given local file and adds each chunk's byte count to the
 * shared download session, so overall progress keeps growing across files. download returns true
 * when the body was fully written, and also when the downloader was stopped before the response
 * was read. On a non-200 status or a socket timeout it marks the session STOPPED with reason
 * NETWORK itself. stop may be called from another thread; it clears the running flag and aborts
 * the pending request, which makes a blocked execute or read fail into the general exception path.
 */
package pcloud.download3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import javax.ws.rs.core.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.session.NtsSessions;
import pcloud.net.http.client.ApiClient;

public class FileDownloader
{
    private static Logger logger = LoggerFactory.getLogger(FileDownloader.class);

    /**
     * The request is kept in a field so stop can abort it from another thread.
     */
    private HttpGet request = null;
    private HttpResponse response = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private HttpEntity entity = null;
    private boolean running = true;

    private String transferId = null;
    private String accountId = "";
    /**
     * Bytes of the current file only, written to "currentBytesSent"; it is reset at the start of
     * each download call.
     */
    private long bytesWritten = 0;
    
    public FileDownloader(String transferId, String accountId)
    {
        this.transferId = transferId;
        this.accountId = accountId;
    }
    
    public final boolean download(String uri, File tf, String sourceId, String port, String accountId)
    {
        boolean toNotify = false;
        boolean deleteTempFile = false;
        HttpClient client = null;
        
        this.bytesWritten = 0;
        
        try
        {
            // The uri is joined to the source address with a leading slash.
            String url = ApiClient.buildUrl(sourceId, accountId, port, new StringBuilder().append("/").append(uri).toString());
            logger.info(new StringBuilder().append("*******getUrl : ").append(url).toString());

            client = new ApiClient();
            this.request = new HttpGet(url);
            this.request.setHeader("Connection", "keep-alive");
            this.response = client.execute(this.request);
            // If stop ran while execute was blocking, the response is not read and the call counts
            // as a success.
            if (this.running)
            {
                int statusCode = this.response.getStatusLine().getStatusCode();
                if (statusCode == 200)
                {
                    this.entity = this.response.getEntity();
                    if (this.entity != null)
                    {
                        // A 200 response with no entity returns false and leaves the session
                        // untouched.
                        this.inputStream = this.entity.getContent();

                        this.outputStream = new FileOutputStream(tf);

                        // The body is copied in 32 KiB chunks; the session is updated after every
                        // chunk that is read.
                        byte buf[] = new byte[32 * 1024];
                        int len;

                        while ((len = this.inputStream.read(buf)) != -1)
                        {
                            this.outputStream.write(buf, 0, len);
                            this.bytesWritten += len;

                            //update session
                            try
                            {
                                JSONObject session = NtsSessions.getDownloadSession(this.transferId, this.accountId);
                                if(session != null)
                                {
                                    // Example: a stored totalBytesSent of 350 and a 4096-byte
                                    // chunk give 4446, while currentBytesSent holds only this
                                    // file's running total.
                                    long totalBytesSent = session.getLong("totalBytesSent");
                                    totalBytesSent += len;

                                    session.put("currentBytesSent", this.bytesWritten);
                                    session.put("totalBytesSent", totalBytesSent);
                                    NtsSessions.enqueueDownloadSave(this.transferId, this.accountId);
                                }
                            }
                            catch(Exception se)
                            {
                                logger.error(se.getMessage(), se);
                            }
                        }
                        // The rest of the entity is drained so the connection can be released.
                        EntityUtils.consume(this.entity);
                        toNotify = true;
                    }
                }
                else
                {
                    logger.error(new StringBuilder().append("Response:").append(statusCode).toString());
                    // fromStatusCode returns null for codes it does not know, and in that case any
                    // earlier "stopReasonCode" stays as it was; a known code gives a value such as
                    // "404 Not Found".
                    Response.Status as = Response.Status.fromStatusCode(statusCode);
                    
                    try
                    {
                        JSONObject session = NtsSessions.getDownloadSession(this.transferId, accountId);
                        if(session != null)
                        {
                            session.put("status", "STOPPED");
                            session.put("stopReason", "NETWORK");
                            if(as != null)
                            {
                                session.put("stopReasonCode", new StringBuilder().append(as.getStatusCode()).append(" ").append(as.getReasonPhrase()).toString());
                            }
                            NtsSessions.enqueueDownloadSave(this.transferId, accountId);
                        }
                    }
                    catch(Exception e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
            else
            {
                // stopped before the response was read
                toNotify = true;
            }
        }
        catch (SocketTimeoutException e)
        {
            // A read or connect timeout is recorded as a network stop with its own code, and the
            // partial temp file is kept.
            logger.error(e.getMessage(), e);
            try
            {
                JSONObject session = NtsSessions.getDownloadSession(this.transferId, accountId);
                if(session != null)
                {
                    session.put("status", "STOPPED");
                    session.put("stopReason", "NETWORK");
                    session.put("stopReasonCode", "-708333");
                    NtsSessions.enqueueDownloadSave(this.transferId, accountId);
                }
            }
            catch(Exception ee)
            {
                logger.error(ee.getMessage(), ee);
            }
        }
        catch (Exception e)
        {
            // An aborted request lands here. The temp file is deleted only if the session is gone
            // or abort set stopReason to CANCEL; otherwise the partial file is kept.
            try
            {
                JSONObject session = NtsSessions.getDownloadSession(this.transferId, accountId);
                if(session == null)
                {
                   deleteTempFile = true;
                }
                else
                {
                    // If the session has no "stopReason" key, get throws; the inner catch logs it
                    // and the temp file is kept.
                    String stopReason = session.get("stopReason").toString();
                    if (stopReason.equals("CANCEL"))
                    {
                        deleteTempFile = true;
                    }
                }
            }
            catch(Exception se)
            {
                logger.error(se.getMessage(), se);
            }
            logger.error(e.getMessage(), e);
        }
        finally
        {
            // Both streams are closed on every path, each in its own try, so a failure closing one
            // does not skip the other.
            try
            {
                if (this.inputStream != null)
                {
                    this.inputStream.close();
                }
            }
            catch (IOException e)
            {
                logger.error(e.getMessage(), e);
            }
            try
            {
                if (this.outputStream != null)
                {
                    this.outputStream.close();
                }
            }
            catch (IOException e)
            {
                logger.error(e.getMessage(), e);
            }

            if (client != null)
            {
                // Each download call builds its own client, so its connection manager is shut down
                // here.
                client.getConnectionManager().shutdown();
            }

            if (deleteTempFile)
            {
                tf.delete();
            }
        }
        // False after any error or a non-200 response; the caller then decides whether to
        // overwrite the session status.
        return toNotify;
    }

    public final void stop()
    {
        logger.info("stopDownload(start)");
        this.running = false;
        if (this.request != null)
        {
            // Aborting the request makes a blocking execute or stream read throw, which ends
            // download through its general exception handler.
            this.request.abort();
        }
        logger.info("stopDownload(end)");
    }
}
