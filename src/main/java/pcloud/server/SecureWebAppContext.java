package pcloud.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import link.util.system.ApiKeyUtil;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.account.AccountManager;
import pcloud.core.context.ServerContext;
import pcloud.signin.SignInManager;
import pcloud.network.security.IpChecker;

public class SecureWebAppContext extends WebAppContext {
    private static Logger log = LoggerFactory.getLogger(SecureWebAppContext.class);

    /**
     * Row 0 is reachable before sign-in (isPublicPath); rows 0 and 1 skip the GUID check once
     * signed in (isAllowedPath). Matching is by prefix, so /api/pCloud/device/connectionInfo also
     * matches row 0.
     */
    private static final String[][] allowedPaths = {
    {"/api/pCloud/device/connection",
        "/api/pCloud/device/info",
        "/api/pCloud/device/stop",
        "/api/pCloud/device/setAgentPort",
        "/api/pCloud/device/type",
        "/api/pCloud/device/versioninfo",
        "/api/pCloud/AllShare/DMR/",
        "/setting/asf",
        "/api/pCloud/device/deviceList",
        "/api/pCloud/device/deviceId",
    },
    {"/contents/",
        "/api/pCloud/device/downloadAndAction",
        "/api/pCloud/device/loginStatus",
        "/api/pCloud/device/loginAccount",
        "/api/pCloud/device/connectionInfo",
        "/api/pCloud/device/updatePopupVisible",
        "/api/pCloud/device/install",
        "/api/pCloud/sessions/totalSessions",
        "/api/pCloud/device/codecEnable",
        "/api/pCloud/forward/",
        "/api/pCloud/device/deviceinfolist",
        "/api/pCloud/externalService/play",
        "/api/pCloud/device/signOut",
        "/api/pCloud/device/logCaptureStart",
        "/api/pCloud/device/logCaptureEND"
     }};

    /**
     * Without a GUID header, these prefixes must carry the API key header instead.
     */
    private static final String[] dmsPaths = {
        "/api/pCloud/AllShare/DMS/",
        "/api/pCloud/device/files/mycomputer",
        "/api/pCloud/device/files/folderlist",
        "/api/pCloud/device/files/mkdir" };

    private static IpChecker ipChecker = IpChecker.getInstance();
    private static AccountManager sessionChecker = AccountManager.getInstance();

    public SecureWebAppContext() {
        super();

        setParentLoaderPriority(true);

        // org.eclipse.jetty.io 클래스를 웹앱에서도 서버 클래스로더로 사용
        try {
            // Appending org.eclipse.jetty.io. as a system class makes the web app use the server's
            // copy of that package; any failure silently keeps the default list.
            String[] currentSystemClasses = getSystemClasses();

            int defaultLength = currentSystemClasses.length;
            String[] newSystemClasses = new String[defaultLength + 1];

            System.arraycopy(currentSystemClasses, 0, newSystemClasses, 0, currentSystemClasses.length);
            newSystemClasses[defaultLength] = "org.eclipse.jetty.io.";
            setSystemClasses(newSystemClasses);

        } catch (Exception e) {
        }

        try {
            String[] currentServerClasses = getServerClasses();

            int defaultLength = currentServerClasses.length;
            String[] newServerClasses = new String[defaultLength + 1];
            // The leading '-' exempts org.eclipse.jetty.io. from server-class hiding; it is put
            // first, ahead of the existing patterns.
            System.arraycopy(currentServerClasses, 0, newServerClasses, 1, currentServerClasses.length);
            newServerClasses[0] = "-org.eclipse.jetty.io.";
            setServerClasses(newServerClasses);
        } catch (Exception e) {
        }
    }

    /**
     * Every rejection sends an error and returns before setHandled, so only a request that passes
     * all checks reaches super.doHandle.
     */
    @Override
    public void doHandle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String requestAddr;
        int port = request.getLocalPort();
        String requestURI = request.getRequestURI().trim();
        String guid = "";

        // JSONP callback 파라미터가 있는 요청은 거부
        String queryString = request.getQueryString();
        // The query is lower-cased, so ?CallBack=f is refused too. contains is a quick filter;
        // hasCallbackParameter then needs the exact name, so ?mycallback=1 passes.
        String lowerQuery = queryString != null ? queryString.toLowerCase() : null;
        if (lowerQuery != null && lowerQuery.contains("callback") && hasCallbackParameter(lowerQuery)) {
            response.sendError(HttpStatus.BAD_REQUEST_400);
            return;
        }

        // Only the three literals below count as local; any other form, such as an IPv6 loopback,
        // takes the remote rules.
        requestAddr = request.getRemoteAddr().toLowerCase();

        if (!requestAddr.equals("127.0.0.1") && !requestAddr.equals("localhost") && !requestAddr.equals("0.0.0.0")) {
            if (requestURI.contains("/..")) {
                log.info("Prohibited by Security Rule:" + requestURI);
                response.sendError(HttpStatus.UNAUTHORIZED_401);
                return;
            }

            // Remote callers must arrive on local port 16720, whatever the path.
            if (port != 16720) {
                log.error("Port is not allowed: " + port);
                response.sendError(HttpStatus.UNAUTHORIZED_401);
                return;
            }

            // Remote callers may only reach these five content prefixes, and only from an address
            // that IpChecker allows or that AccountManager knows as registered or in a session.
            if ((requestURI.startsWith("/contents/AllShare")) || requestURI.startsWith("/contents/video") || requestURI.startsWith("/contents/photo")
                    || requestURI.startsWith("/contents/music") || requestURI.startsWith("/contents/thumbnail")) {
                if (!ipChecker.isAllowedAddress(requestAddr) && !sessionChecker.isRegisteredAddress(requestAddr) && !sessionChecker.isSessionAddress(requestAddr)) {
                    log.error("Prohibited by Security Rule: " + requestAddr);
                    response.sendError(HttpStatus.UNAUTHORIZED_401);
                    return;
                }

            } else {
                log.error("Prohibited by Security Rule: " + requestURI);
                response.sendError(HttpStatus.UNAUTHORIZED_401);
                return;
            }
        }

        guid = request.getHeader("GUID");

        String xSource = request.getHeader("X-Source");
        // True only for two exact, case-sensitive X-Source values; it changes the GUID check
        // below.
        boolean isHSAV2Client = xSource != null && (xSource.equals("HomeSync") || xSource.equals("SamsungLink"));

        if (!requestAddr.equals("0.0.0.0")) {
            // A GUID header sends DMS paths to the checks below instead. Without one, the key
            // header must equal ApiKeyUtil.getApiKey(); the empty if body is the pass case, and a
            // missing, empty or different key gets 400.
            if (isDmsPath(requestURI) && guid == null) {
                String headerKey = request.getHeader("key");
                String apiKey = ApiKeyUtil.getApiKey();
                if (headerKey != null && !headerKey.isEmpty() && headerKey.equals(apiKey)) {
                }
                else {
                    if (headerKey != null && !headerKey.isEmpty()) {
                        if (!headerKey.equals(apiKey)) {
                            log.error("============== DMS key is diffrent : uri=" + requestURI);
                        }
                    }
                    else {
                        log.error("============== DMS key is null : " + requestURI);
                    }
                    response.sendError(HttpStatus.BAD_REQUEST_400);
                    return;
                }
            }
            else if (SignInManager.getCurrentGroupId().isEmpty()) {
                if (!isPublicPath(requestURI)) {
                    if(SignInManager.isSigningIn()) {
                        log.info("AutoSignining... (not signed in yet): " + requestURI);
                        response.sendError(602);
                        return;
                    }
                    else if (ServerContext.isLoggedOutByTray(guid)) {
                        log.error("Logout by Tray menu!!!");
                        response.sendError(603);
                        return;
                    }
                    else {
                        log.info("Prohibited by Security Rule (not signed in yet): " + requestURI);
                        response.sendError(HttpStatus.UNAUTHORIZED_401);
                        return;
                    }
                }
            }
            else if (!isAllowedPath(requestURI)) {
                if (guid == null) {
                    log.error("Required header is null!!: " + requestURI);
                    response.sendError(HttpStatus.UNAUTHORIZED_401);
                    return;
                }
                else { // guid != null
                    // With the X-Source flag set, the GUID only has to map to a non-empty user id;
                    // otherwise it must equal the current group id. Failures get 601.
                    if (isHSAV2Client) {
                        String account = SignInManager.getUserIdByGroup(guid);
                        if (account == null || account.isEmpty()) {
                            log.error("Unauthorized user req!!: " + requestURI);
                            response.sendError(601);
                            return;
                        }
                    }
                    else {
                        if (!guid.equals(SignInManager.getCurrentGroupId())) {
                            log.error("guid: " + guid + ", CurrentGUID: " + SignInManager.getCurrentGroupId());
                            log.error("Unauthorized user req!!: " + requestURI);
                            response.sendError(601);
                            return;
                        }
                    }
                }
            }
        }
        baseRequest.setHandled(true);
        super.doHandle(target, baseRequest, request, response);
    }

    /**
     * True when the name of any &-separated parameter is exactly callback; a bare callback with no
     * = counts too. Exceptions are logged and read as false.
     */
    private static boolean hasCallbackParameter(String queryString) {
        try {
            if (queryString == null)
                return false;

            String[] values = queryString.split("&");
            if (values == null || values.length <= 0)
                return false;

            for (String nameval : values) {
                String[] nameValueArry = nameval.split("=");
                if (nameValueArry == null || nameValueArry.length <= 0)
                    continue;
                if ("callback".equals(nameValueArry[0])) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            log.info(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Also public: /cross prefixes, and forwarded URIs that contain the device connection path.
     * The forward test ignores i, so it decides on the loop's first pass.
     */
    private static boolean isPublicPath(String path) {
        if (path.startsWith("/cross"))
           return true;
        for (int i = 0; i < allowedPaths[0].length; i++) {
            if (path.startsWith(allowedPaths[0][i])) {
                return true;
            }
            // 포워딩된 device/connection 요청도 허용
            if (path.startsWith("/api/pCloud/forward")){
                if (path.contains("/api/pCloud/device/connection")){
                    return true;
                }
            }
        }
        return false;
    }

    // true = allowed
    private static boolean isAllowedPath(String path) {
        if (path.startsWith("/cross"))
           return true;
        for (int i = 0; i < allowedPaths.length; i++) {
            for (int j = 0; j < allowedPaths[i].length; j++)
                if (path.startsWith(allowedPaths[i][j])) {
                    return true;
                }
        }
        return false;
    }

    /**
     * For example, /api/pCloud/device/files/mkdir/x matches; /api/pCloud/device/files/other does
     * not.
     */
    private static boolean isDmsPath(String path) {
        for (int i = 0; i < dmsPaths.length; i++) {
            if (path.startsWith(dmsPaths[i]))
                return true;
        }
        return false;
    }

}
