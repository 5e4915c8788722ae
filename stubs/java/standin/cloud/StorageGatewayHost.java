// Stand-in for the storage gateway: the user's linked cloud storages (getSPList), their tokens (getToken) and the
// upload/download locations of single files (files/upload, files/download).
package standin.cloud;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.SignInServer;

/**
 * Users are the lines of <dataDir>/accounts: "<groupId>TAB<token>[TAB<userId>]"; a request must be signed (HMAC-SHA1,
 * key token+x-pcw-userId) with the token of one of them. A storage belongs to the user named in its account file.
 */
public class StorageGatewayHost implements HttpHandler {
	public static final String HOST = "gateway.example";

	private final File dataDir;
	private final Map<String, CloudHost> clouds = new LinkedHashMap<String, CloudHost>();

	public StorageGatewayHost(File dataDir) {
		this.dataDir = dataDir;
		for (CloudHost cloud : new CloudHost[] { new OneDriveHost(dataDir), new BoxHost(dataDir), new DropboxHost(dataDir), new BaiduHost(dataDir),
				new NDriveHost(dataDir), new VdiskHost(dataDir) }) {
			clouds.put(cloud.sp, cloud);
		}
	}

	/** The gateway and the six storages it links. */
	public void registerWith(standin.OutsideHosts hosts) {
		hosts.register(HOST, this);
		for (CloudHost cloud : clouds.values()) {
			cloud.registerWith(hosts);
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String groupId = signedUser(ex, body);
		if (groupId == null) {
			CloudHost.xml(ex, 401, "<error><code>-80B385</code><message>invalid user token</message></error>");
			return;
		}
		String[] parts = path.substring(1).split("/");
		if (path.equals("/multisp/account/getSPList")) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response>");
			for (CloudHost cloud : clouds.values()) {
				boolean linked = cloud.isLinked() && groupId.equals(cloud.account().getProperty("user"));
				sb.append("<ServicProvider><SpName>").append(cloud.sp).append("</SpName><LoginStatus>").append(linked)
						.append("</LoginStatus><TokenStatus>").append(!linked ? "logout" : cloud.isExpired() ? "invalid_sp_token" : "login")
						.append("</TokenStatus></ServicProvider>");
			}
			CloudHost.xml(ex, 200, sb.append("</Response>").toString());
			return;
		}
		CloudHost cloud = parts.length == 3 ? clouds.get(parts[0]) : null;
		if (cloud == null || !cloud.isLinked() || !groupId.equals(cloud.account().getProperty("user"))) {
			CloudHost.xml(ex, 404, "<error><code>22410</code><message>storage not linked</message></error>");
			return;
		}
		if (cloud.isExpired()) {
			CloudHost.xml(ex, 401, "<error><code>91030</code><message>storage token expired</message></error>");
			return;
		}
		Properties account = cloud.account();
		if (path.endsWith("/auth/getToken")) {
			CloudHost.xml(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><AccessToken>" + CloudHost.xmlText(account.getProperty("token"))
					+ "</AccessToken><TokenSecret>" + CloudHost.xmlText(account.getProperty("secret", "")) + "</TokenSecret><ExpireTime>"
					+ account.getProperty("expires", "") + "</ExpireTime><AccountID>" + CloudHost.xmlText(cloud.email())
					+ "</AccountID><LastLoginTime>" + System.currentTimeMillis() + "</LastLoginTime></Response>");
		} else if (path.endsWith("/files/upload")) {
			String type = CloudHost.xmlOf(body, "Type");
			String name = CloudHost.xmlOf(body, "Name");
			String folder = body.contains("<Folder>") ? CloudHost.xmlOf(body.substring(body.indexOf("<Folder>")), "Name") : null;
			if (name == null || type == null) {
				CloudHost.xml(ex, 400, "<error><code>22810</code><message>bad request</message></error>");
				return;
			}
			CloudHost.xml(ex, 200, cloud.uploadLocation(type, folder, name));
		} else if (path.endsWith("/files/download")) {
			String id = CloudHost.xmlOf(body, "ID");
			String xml = id == null ? null : cloud.downloadLocation(id);
			if (xml == null) {
				CloudHost.xml(ex, 404, "<error><code>22720</code><message>file not found</message></error>");
			} else {
				CloudHost.xml(ex, 200, xml);
			}
		} else {
			CloudHost.xml(ex, 404, "<error><code>22810</code><message>unknown request</message></error>");
		}
	}

	/** The group id of the signed-in user whose token signed this request, or null. */
	private String signedUser(HttpExchange ex, String body) throws IOException {
		String userId = ex.getRequestHeaders().getFirst("x-pcw-userId");
		Map<String, String> oauth = SignInServer.oauthParameters(ex);
		String token = oauth == null ? null : oauth.get("oauth_token");
		File accounts = new File(dataDir, "accounts");
		if (userId == null || token == null || !accounts.exists()) {
			return null;
		}
		String groupId = null;
		for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f.length >= 2 && f[1].equals(token) && (f[0].equals(userId) || (f.length > 2 && f[2].equals(userId)))) {
				groupId = f[0];
			}
		}
		return groupId != null && SignInServer.signedWith(ex, oauth, token, userId, body) ? groupId : null;
	}
}
