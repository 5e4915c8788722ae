// Stand-in for Naver NDrive's external API (mapi.ndrive2.naver.com), its content host and its thumbnail host.
package standin.cloud;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;

/** Requests are signed with the application's secret key (msgpad, md) as pcloud.ndrive.request.AuthProvider signs them. */
public class NDriveHost extends CloudHost {
	public static final String API_HOST = "mapi.ndrive2.naver.com";
	public static final String CMS_HOST = "cms.ndrive2.naver.com";
	public static final String THUMB_HOST = "thumb.photo.ndrive.naver.com";
	private static final String SECRET_KEY = "YOUR_NDRIVE_SECRET_KEY";

	public NDriveHost(File dataDir) {
		super(dataDir, "ndrive");
	}

	private String userIdx() {
		return Integer.toString(Math.abs(email().hashCode()) % 100000000);
	}

	public String[] hostNames() {
		return new String[] { API_HOST, CMS_HOST, THUMB_HOST };
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = path(ex);
		String host = ex.getRequestHeaders().getFirst("Host");
		Map<String, String> q = query(ex);
		if (!tokenValid(bearer(ex))) {
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			xml(ex, 200, result(2008, "Authorization Error", ""));
			return;
		}
		if (host != null && host.startsWith(THUMB_HOST)) {
			byte[] thumb = q.get("useridx") != null && q.get("useridx").equals(userIdx()) ? thumbnail(byId(path.substring(1)), 165, 165) : null;
			send(ex, thumb == null ? 404 : 200, "image/jpeg", thumb);
			return;
		}
		if (path.equals("/DoUpload.ndrive")) {
			upload(ex);
			return;
		}
		if (!signed(ex)) {
			xml(ex, 200, result(1003, "Invalid signature", ""));
			return;
		}
		if (!path.equals("/extndrive/extGetRegisterUserInfo.xml") && !userIdx().equals(q.get("useridx"))) {
			xml(ex, 200, result(2008, "Authorization Error", ""));
			return;
		}
		if (path.equals("/DoDownload.ndrive")) {
			sendFile(ex, file(q.get("orgresource")));
		} else if (path.equals("/extndrive/extGetRegisterUserInfo.xml")) {
			xml(ex, 200, result(0, "Success", "<userid>" + xmlText(email()) + "</userid><useridx>" + userIdx() + "</useridx><setidc>1</setidc><cmsdomain>"
					+ CMS_HOST + "</cmsdomain>"));
		} else if (path.equals("/extndrive/extGetDiskSpace.xml")) {
			xml(ex, 200, result(0, "Success", "<totalspace>" + quota() + "</totalspace><usedspace>" + used() + "</usedspace><unusedspace>" + (quota() - used())
					+ "</unusedspace>"));
		} else if (path.equals("/extndrive/extGetList.xml") || path.equals("/extndrive/extGetListCount.xml")) {
			File dir = file(q.get("orgresource"));
			if (dir == null || !dir.isDirectory()) {
				xml(ex, 200, result(2004, "No such resource", ""));
				return;
			}
			List<File> list = children(dir);
			if (path.endsWith("Count.xml")) {
				xml(ex, 200, result(0, "Success", "<filecount>" + list.size() + "</filecount>"));
				return;
			}
			int start = Integer.parseInt(q.getOrDefault("startnum", "0"));
			int rows = Integer.parseInt(q.getOrDefault("pagingrow", "100"));
			StringBuilder sb = new StringBuilder();
			for (int i = start; i < list.size() && i < start + rows; i++) {
				File f = list.get(i);
				sb.append("<propstat><href>").append(xmlText(pathOf(f) + (f.isDirectory() ? "/" : ""))).append("</href><prop><resourceno>").append(id(f))
						.append("</resourceno><getcontentlength>").append(f.isDirectory() ? 0 : f.length()).append("</getcontentlength><resourcetype>")
						.append(f.isDirectory() ? "collection" : "property").append("</resourcetype><creationdate>").append(f.lastModified())
						.append("</creationdate><getlastmodified>").append(f.lastModified()).append("</getlastmodified></prop></propstat>");
			}
			xml(ex, 200, result(0, "Success", sb.toString()));
		} else if (path.equals("/extndrive/extMakeDirectory.xml")) {
			File dir = file(q.get("dstresource"));
			if (dir == null) {
				xml(ex, 200, result(1001, "Invalid parameter", ""));
			} else if (dir.exists()) {
				xml(ex, 200, result(2015, "Already exists", ""));
			} else {
				dir.mkdirs();
				xml(ex, 200, result(0, "Success", "<resourceno>" + id(dir) + "</resourceno>"));
			}
		} else if (path.equals("/extndrive/extDoDelete.xml")) {
			File f = file(q.get("orgresource"));
			if (f == null || !f.exists() || f.equals(root)) {
				xml(ex, 200, result(2004, "No such resource", ""));
			} else {
				delete(f);
				xml(ex, 200, result(0, "Success", ""));
			}
		} else {
			xml(ex, 200, result(1001, "Unknown request", ""));
		}
	}

	private void upload(HttpExchange ex) throws IOException {
		Map<String, Object[]> parts = multipart(ex);
		Object[] data = parts.get("filedata");
		String dst = parts.containsKey("dstresource") ? java.net.URLDecoder.decode(new String((byte[]) parts.get("dstresource")[1], StandardCharsets.UTF_8), "UTF-8")
				: null;
		String idx = parts.containsKey("useridx") ? new String((byte[]) parts.get("useridx")[1], StandardCharsets.UTF_8) : null;
		File f = dst == null ? null : file(dst);
		if (!userIdx().equals(idx)) {
			xml(ex, 200, result(2008, "Authorization Error", ""));
		} else if (data == null || f == null) {
			xml(ex, 200, result(1001, "Invalid parameter", ""));
		} else if (f.exists() && !"T".equals(new String((byte[]) parts.getOrDefault("overwrite", new Object[] { null, "F".getBytes() })[1]))) {
			xml(ex, 200, result(2015, "Already exists", ""));
		} else if (!fits(((byte[]) data[1]).length, f)) {
			xml(ex, 507, result(2016, "Not enough space", ""));
		} else {
			save(new ByteArrayInputStream((byte[]) data[1]), f);
			xml(ex, 200, result(0, "Success", "<resourceno>" + id(f) + "</resourceno>"));
		}
	}

	private static String result(int code, String message, String response) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><result><resultcode>" + code + "</resultcode><message>" + message + "</message></result><response>"
				+ response + "</response></data>";
	}

	/** md = Base64(HmacSHA1(key, first 255 characters of the URL before "msgpad" + msgpad)). */
	private boolean signed(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		String raw = ex.getRequestURI().toString();
		int at = raw.lastIndexOf("msgpad=");
		if (at < 1 || (raw.charAt(at - 1) != '?' && raw.charAt(at - 1) != '&')) {
			return false;
		}
		Map<String, String> q = parse(raw.substring(at));
		String url = "http://" + host + raw.substring(0, at - 1);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String message = url.substring(0, Math.min(255, url.length())) + q.get("msgpad");
			return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8))).equals(q.get("md"));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public String uploadLocation(String type, String folder, String name) {
		File dir = uploadFolder("/Acme Share", type, folder);
		return uploadXml("POST", "http://" + API_HOST, "http://" + API_HOST + "/DoUpload.ndrive",
				new String[] { "Authorization", "Bearer " + account().getProperty("token") },
				new String[] { "auth", "1", "svctype", "AcmeService", "useridx", userIdx(), "dstresource", enc(pathOf(dir) + "/" + name), "overwrite", "T" }, name, "200");
	}

	public String downloadLocation(String id) {
		File f = byId(id);
		return f == null || !f.isFile() ? null
				: downloadXml("http", signUrl("http://" + CMS_HOST + "/DoDownload.ndrive?auth=1&svctype=AcmeService&useridx=" + userIdx() + "&orgresource="
						+ enc(pathOf(f))), new String[] { "Authorization", "Bearer " + account().getProperty("token") });
	}

	private static String signUrl(String url) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String msgpad = Long.toString(System.currentTimeMillis());
			String md = Base64.getEncoder().encodeToString(mac.doFinal((url.substring(0, Math.min(255, url.length())) + msgpad).getBytes(StandardCharsets.UTF_8)));
			return url + (url.indexOf('?') < 0 ? "?" : "&") + "msgpad=" + msgpad + "&md=" + java.net.URLEncoder.encode(md, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
