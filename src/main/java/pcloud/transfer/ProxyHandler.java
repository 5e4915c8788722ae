/*
 * Streams a remote file to a servlet client. serve first obtains an auth key for the transfer
 * request through StorageGateway, then performGET sends an HTTP GET to the request's target URI,
 * copies selected headers in both directions and pipes the body into the servlet response. The
 * static lastParams remembers the last request whose auth-key lookup succeeded; a later request
 * matching it on user name, action, provider, user id, file name, title and subtitle takes over
 * its target URI. performHeadResponse2 writes the given length, type, range and DLNA headers with
 * status 200 and sends no body.
 */
package pcloud.transfer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.io.EofException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pcloud.media.DidlItem;
import link.util.system.HttpClientFactory;

public class ProxyHandler
{
    private static Logger logger = LoggerFactory.getLogger(ProxyHandler.class);

    /**
     * Static, so every call to serve sees the same value; it is set only after getAuthKey returns
     * "OK", so a failed request never becomes the reference for reuse.
     */
    private static TransferRequest lastParams = null;

    public ProxyHandler()
    {

    }
    
    /**
     * Returns "OK" when performGET succeeds, and getAuthKey's own result string when that result
     * is not "OK" (compared ignoring case). It returns "-80B362" when performGET reports failure
     * and "-80B363" when any exception escapes, including a NullPointerException from the field
     * comparisons below.
     */
    public static String serve(HttpServletRequest request, HttpServletResponse response, String overrideMimeType, TransferRequest transferRequest, boolean bRetry)
    {
    	String result = "OK";
    	
    	try
    	{
            StorageGateway storageGateway = new StorageGateway();

            // Each comparison calls equals on the getters of lastParams, so a null field in the
            // remembered request throws; that exception is caught below and turned into "-80B363".
            if(    lastParams != null &&
            		lastParams.getUserName().equals(transferRequest.getUserName()) &&                    
                    lastParams.getAction().equals(transferRequest.getAction()) &&
                    lastParams.getProvider().equals(transferRequest.getProvider()) &&                    
                    lastParams.getUserId().equals(transferRequest.getUserId()) &&             
                    lastParams.getFileName().equals(transferRequest.getFileName()) &&                   
                    lastParams.getTitle().equals(transferRequest.getTitle()) &&                    
                    lastParams.getSubtitle().equals(transferRequest.getSubtitle())  ) 
            {  
            	logger.info("same request!!");
                // The remembered target URI replaces whatever target URI this request carried, so
                // performGET fetches the earlier location.
                transferRequest.setTargetUri(lastParams.getTargetUri());
            }
            String xSource = request.getHeader("X-Source");
            logger.info("[03] xsource [" + xSource + "]");
            // Either of the two listed X-Source values forces bRetry to true, whatever the caller
            // passed.
            if ((xSource != null && (xSource.equals("HomeSync") || xSource.equals("SamsungLink") ))) {
            	bRetry = true;
            }
            logger.info("get new authkey");
            String getAuthKeyResult = storageGateway.getAuthKey(transferRequest, bRetry, true);
        
            if (!getAuthKeyResult.equalsIgnoreCase("OK"))
            {
     
            	logger.error("Get Authkey...");
                return  getAuthKeyResult;
            }
            logger.info("update authkey cache");
            
            lastParams = transferRequest;
            
            if(!performGET(transferRequest, request, response, overrideMimeType)) {
            	result = "-80B362";
            	logger.error("Get data error....");
            } 
        }
        catch(Exception e)
        {
        	logger.error(e.getMessage(), e);
        	result = "-80B363";
        }

        return  result;
    }

    /**
     * Returns true only when the provider answers 200 or 206, even if that response has no entity.
     * It returns false for a null host, a null target URI, any other status, or any exception; an
     * EofException is logged only at debug level. The finally block releases the entity, both
     * streams and the client's connection manager.
     */
    private static boolean performGET(TransferRequest transferRequest, HttpServletRequest request, HttpServletResponse response, String mimeType) throws UnsupportedEncodingException
    {
    	String hostUrl = null;

    	InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpEntity responseEntity = null;
        HttpResponse httpResponse = null;
        
        {
            String host = transferRequest.getHost();

            if (host == null)
            {
                hostUrl = null;
            }
            else
            {
                // A missing port defaults to "80".
                String port = transferRequest.getPort() == null ? "80" : transferRequest.getPort();

                if(transferRequest.getHost().matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"))
                {
                    logger.debug("Host is IP type : " + transferRequest.getHost());
                    hostUrl = "http://" + transferRequest.getHost() + ":" + port;
                }
                else
                {
                	hostUrl = transferRequest.getHost() + ":" + port;
                }
            }
        }

        request.setCharacterEncoding("UTF-8");

        HttpClient client = HttpClientFactory.getInstance().createHttpClient();

        if (hostUrl == null)
        {
            logger.error("[performGET] HostURL is null");
            return false;
        }

        try
        {
            if (transferRequest.getTargetUri() == null)
            {
                logger.error("[performGET] TargetURI is null");
                return false;
            }
            else
            {
                String targetUri = transferRequest.getTargetUri();
                // HTML-escaped ampersands are unescaped before parsing, so "a?x=1&amp;y=2" becomes
                // "a?x=1&y=2". A malformed result makes the URI constructor throw, which is caught
                // below and returns false.
                targetUri = targetUri.replaceAll("&amp;", "&");

                URI uri = new URI(targetUri);

                HttpGet httpget = new HttpGet(uri);

                // The request's own headers and params are applied before the client's headers are
                // copied, so the containsHeader check below lets them take precedence.
                ExternalTransmitThread.applyHeaders(httpget, transferRequest);
                ExternalTransmitThread.applyParams(httpget, transferRequest);

               	// forward the client's headers unless already set, except If-Modified-Since, Host and the client's own credentials
               	Enumeration headerNames = request.getHeaderNames();
               	while (headerNames.hasMoreElements()){
               		String headerName = (String) headerNames.nextElement();
                    if (!httpget.containsHeader(headerName) && !headerName.equalsIgnoreCase("If-Modified-Since") && !headerName.equalsIgnoreCase("Host")
                    		&& !headerName.equalsIgnoreCase("Cookie") && !headerName.equalsIgnoreCase("Authorization")
                    		&& !headerName.equalsIgnoreCase("Proxy-Authorization")) {
                    	// getHeader yields only the first value of a client header that was sent
                    	// more than once.
                    	httpget.setHeader(headerName, request.getHeader(headerName));
                    }                   		
               	}         	

                httpResponse = client.execute(httpget);        			
               	
        		// Provider headers are copied before the status and body are written, so they
        		// reach the client ahead of the streamed data; setHeader replaces any value
        		// already on the response.
        		Header responseheaders[] = httpResponse.getAllHeaders();
        		for (Header header : responseheaders) {
        			// Content-Disposition, ETag and the provider's cookies are not passed on
        			if (!header.getName().equalsIgnoreCase("Content-Disposition") 
        					&& !header.getName().equalsIgnoreCase("ETag")
        					&& !header.getName().equalsIgnoreCase("Set-Cookie")
        					&& !header.getName().equalsIgnoreCase("Set-Cookie2")) {
        				response.setHeader(header.getName(), header.getValue());
        			}
        		} 
        		
        		// DLNA headers are added only when the client sent a non-empty
        		// getcontentfeatures.dlna.org header. The response content type used as the
        		// fallback can already hold the provider's Content-Type copied above.
        		String dlna_content_features = request.getHeader("getcontentfeatures.dlna.org");   

         		if (dlna_content_features != null && !dlna_content_features.isEmpty()) {

         			String contentType = response.getContentType();
        			if (mimeType == null) {
        				mimeType = contentType;
        			}  			

         			String mContentFeatures = DidlItem.dlnaInfoFor(mimeType);

         			response.setHeader("ContentFeatures.DLNA.ORG", mContentFeatures);
    			 
         			String dlna_transfer_mode = request.getHeader("TransferMode.DLNA.ORG");  
    			 
    			 	if (dlna_transfer_mode != null && !dlna_transfer_mode.isEmpty()) {
    			 		response.setHeader("TransferMode.DLNA.ORG", dlna_transfer_mode);
    			 	}
    			 	logger.info("ContentFeatures.DLNA.ORG: " + mContentFeatures);
         		}			  
         			
               	// The provider's status is passed on unchanged, including error statuses, for
               	// which no body is copied.
               	int statusCode = httpResponse.getStatusLine().getStatusCode();
                response.setStatus(statusCode);
                logger.debug(httpResponse.getStatusLine().toString());
                
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT)
                {
                    responseEntity = httpResponse.getEntity();

                    if (responseEntity != null)
                    {
                        // For this one provider, a generic application/octet-stream type is
                        // replaced by mimeType. That value can be null when the caller passed null
                        // and the DLNA branch did not fill it in.
                        if(transferRequest.getProvider().equalsIgnoreCase("SUGARSYNC"))
                        {
                            String contentType = responseEntity.getContentType().getValue();
                            if(contentType.contains("application/octet-stream"))
                            {
                                response.setContentType(mimeType);
                            }
                        }

                        // A negative length means the provider gave no length, so no
                        // Content-Length header is set.
                        long length = responseEntity.getContentLength();
                       	if (length >= 0) response.setHeader("Content-Length", String.valueOf(length));
                        inputStream = responseEntity.getContent();
                        
                        outputStream = response.getOutputStream();
                        
                        // The body is copied in 512 KiB chunks, with a flush after each write so
                        // the client receives data as it arrives rather than after the whole file.
                        int downloadBufferSize = 512 * 1024;
                        int read = 0;
                        byte[] buffer = new byte[downloadBufferSize];

                        int nFlush = 0;
                        while ((read = inputStream.read(buffer)) != -1)
                        {
                            outputStream.write(buffer, 0, read);
                            outputStream.flush();
                        }
                    }
                    return true;
                }
                else
                {
                    logger.error("Fail to get contents : " + httpResponse.getStatusLine().getStatusCode());
                }
            }
        }
        catch (EofException e)
        {
            logger.debug(e.getMessage(), e);
        }
        catch (Exception e)
        {
        	logger.error(e.getMessage(), e);
        }
        finally
        {
            // All four clean-up steps share one try block, so an exception in an earlier step
            // skips the steps after it.
            try
            {
                if (responseEntity != null) EntityUtils.consume(responseEntity);
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
                if (client != null) client.getConnectionManager().shutdown();
            }
            catch (EofException e)
            {
                logger.debug(e.getMessage(), e);
            }
            catch (Exception e)
            {
            	logger.error(e.getMessage(), e);
            }
        }
        return false;
    }
    
    /**
     * The length and type strings are written exactly as given. Returns false only if setting
     * headers or status throws; otherwise the status is 200.
     */
    public static boolean performHeadResponse2(HttpServletRequest request, HttpServletResponse response, String mContentType, String mContentLength) {
    	logger.debug("performHeadResponse(START)");
    	 try
         {
    		 String mContentFeatures = "";
        	 response.setHeader("Content-Length", mContentLength);
        	 response.setHeader("Content-Type", mContentType);
        	 response.setHeader("Accept-Ranges", "bytes");
        	 
        	 String dlna_content_features = request.getHeader("getcontentfeatures.dlna.org");   

     		if (dlna_content_features != null && !dlna_content_features.isEmpty()) {

     		 String getmediainfo_sec = request.getHeader("getmediainfo.sec"); 
			 String dlna_transfer_mode = request.getHeader("TransferMode.DLNA.ORG");  
       	
			 logger.debug("ContentFeatures.DLNA.ORG: " + mContentFeatures);
			 logger.debug("getcontentfeatures.dlna.org: " + dlna_content_features);
			 logger.debug("getmediainfo.sec: " + getmediainfo_sec);
        	 	// Content features are derived from the given content type, whereas performGET
        	 	// derives them from the mime type or the response's content type.
        	 	response.setHeader("ContentFeatures.DLNA.ORG", DidlItem.dlnaInfoFor(mContentType));
        	 	if (dlna_transfer_mode != null && !dlna_transfer_mode.isEmpty()) {
        	 		response.setHeader("TransferMode.DLNA.ORG", dlna_transfer_mode);
        	 	}
     		}
        	 response.setStatus(HttpStatus.SC_OK); 
        	 logger.debug("Content-Length: " + mContentLength);
        	 logger.debug("Content-Type: " + mContentType);
         }
    	 catch (Exception e)
    	 {
     		logger.error(e.getMessage(), e);
    		 return false;
    	 }
    	 logger.debug("performHeadResponse(END)");
    	 return true;
    }
}
