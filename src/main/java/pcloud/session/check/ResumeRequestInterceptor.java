/*
 * Request interceptor that wakes the thread waiting on the owning ResumeUploadThread's lock as
 * soon as the HTTP client starts sending the upload request.
 */
package pcloud.session.check;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

final class ResumeRequestInterceptor implements HttpRequestInterceptor {

	private ResumeUploadThread parentTread = null;
	
	ResumeRequestInterceptor(ResumeUploadThread parentTread)
	{
		this.parentTread = parentTread;
	}
	
	public final void process(HttpRequest request, HttpContext context) 
	{
		this.parentTread.notifyParentThread();
	}
}
