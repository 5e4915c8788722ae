/*
 * Servlet filter that lets requests under the forward path through untouched. For all other
 * requests it wraps them so PEER_ID can be rewritten, adds CORS response headers, and passes the
 * wrapped request down the chain. A missing, empty or LOCAL PEER_ID becomes the current device ID,
 * and ALL becomes an empty string. A known peer ID is remapped through PeerRegistry for the
 * request's group, and an unknown one is left unchanged.
 */
package pcloud.server;

import java.io.IOException;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import pcloud.signin.SignInManager;
import pcloud.core.peer.PeerRegistry;

public class CorsFilter implements Filter {
	private static Logger logger = Logger.getLogger(CorsFilter.class);

	private static final String[] allowedOriginSuffixes = new String[] { ".vendor.example", ".vendor-cn.example" };

	public void init(FilterConfig filterConfig) {
	}

	public void destroy() {		
	}

    private static String extractOrigin(String origin) {
        try {
            URL url = new URL(origin);
            origin = url.getProtocol() + "://" + url.getHost();

            for (String suffix : allowedOriginSuffixes) {
                if (origin.endsWith(suffix))
                    return origin;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }

        return null;
    }

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpReq = (HttpServletRequest) request;
		String reqPath = httpReq.getRequestURI();
		
		if (reqPath.startsWith("/api/pCloud/forward/")) {
			chain.doFilter(request, response);
		} else {			
			HeaderOverrideRequest req = new HeaderOverrideRequest(httpReq);
			
			if (req.getHeader("PEER_ID") == null || req.getHeader("PEER_ID").isEmpty() || "LOCAL".equalsIgnoreCase(req.getHeader("PEER_ID"))) {
				req.putHeader("PEER_ID", SignInManager.getCurrentDeviceId());
			} else if ("ALL".equalsIgnoreCase(req.getHeader("PEER_ID"))) {
				// The empty string still counts as an override, because the wrapper falls back to
				// the original header only on null.
				req.putHeader("PEER_ID", "");
			} else {
				if(PeerRegistry.isKnownPeer(req.getHeader("PEER_ID"))){
					try {
						String serverId = SignInManager.extractGroupId(req);					
						String peerId = req.getHeader("PEER_ID");
						String originPeerId = PeerRegistry.toOriginPeerId(peerId);
						PeerRegistry reg = PeerRegistry.get(originPeerId);
						
						// With no registry entry, or an entry with no ID for this group, the empty
						// or null result keeps the incoming peer ID.
						String currentPeerId = (reg != null) ? reg.getPeerIdFor(serverId) : "";					
						
						if (currentPeerId != null && !currentPeerId.isEmpty()) {
							req.putHeader("PEER_ID", currentPeerId);
						} else {					
							req.putHeader("PEER_ID", peerId);
						}	
					} catch (Exception e) {
						// On failure the header keeps its incoming value, since putHeader is
						// reached only after every lookup succeeds.
						logger.error(e.getMessage(), e);
					}
				}
			}

			CorsFilter that = this;

			if (response instanceof HttpServletResponse) {
				HttpServletResponse httpResponse = (HttpServletResponse) response;
				HttpServletRequest httpRequest = httpReq;

				// Origin is read from the unwrapped request; the PEER_ID rewrite above does not
				// affect it.
				String origin = httpRequest.getHeader("Origin");

				if (origin != null) {
					String accessAllowOrigin = that.extractOrigin(origin);
					if (accessAllowOrigin != null && !accessAllowOrigin.isEmpty()) {
						// When the origin does not match, no Allow-Origin header is sent, though
						// the methods and headers lines below are still added.
						httpResponse.addHeader("Access-Control-Allow-Origin", accessAllowOrigin);
					}
				}

				httpResponse.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS, PUT, DELETE, HEAD");
				httpResponse.addHeader("Access-Control-Allow-Headers", "X-PINGOTHER, Origin, " + "X-Requested-With, " + "Content-Type, Accept");
				httpResponse.addDateHeader("Date", System.currentTimeMillis());
			}

			chain.doFilter(req, response);
		}
	}
}
