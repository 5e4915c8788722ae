// Stand-in for Baidu's personal cloud storage PCS REST API 2.0 (pcs.baidu.com) and its user API (openapi.baidu.com).
package standin.cloud;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class BaiduHost extends CloudHost {
	public static final String PCS_HOST = "pcs.baidu.com";
	public static final String OPENAPI_HOST = "openapi.baidu.com";

	public BaiduHost(File dataDir) {
		super(dataDir, "baidu");
	}

	public String[] hostNames() {
		return new String[] { PCS_HOST, OPENAPI_HOST };
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String path = path(ex);
		String requestId = Long.toString(System.nanoTime());
		if (!tokenValid(q.get("access_token"))) {
			json(ex, 401, "{\"error_code\":110,\"error_msg\":\"Access token invalid or no longer valid\",\"request_id\":" + requestId + "}");
			return;
		}
		String method = q.getOrDefault("method", "");
		if (path.equals("/rest/2.0/passport/users/getInfo")) {
			json(ex, 200, "{\"userid\":\"" + Math.abs(email().hashCode()) + "\",\"username\":" + quote(email()) + ",\"birthday\":\"0000-00-00\",\"portrait\":\"\"}");
		} else if (path.equals("/rest/2.0/pcs/quota") && method.equals("info")) {
			json(ex, 200, "{\"quota\":" + quota() + ",\"used\":" + used() + ",\"request_id\":" + requestId + "}");
		} else if (path.equals("/rest/2.0/pcs/thumbnail") && method.equals("generate")) {
			byte[] thumb = thumbnail(file(q.get("path")), Integer.parseInt(q.getOrDefault("width", "122")), Integer.parseInt(q.getOrDefault("height", "122")));
			if (thumb == null) {
				json(ex, 404, "{\"error_code\":31066,\"error_msg\":\"file does not exist\",\"request_id\":" + requestId + "}");
			} else {
				send(ex, 200, "image/jpeg", thumb);
			}
		} else if (path.equals("/rest/2.0/pcs/file")) {
			File f = file(q.get("path"));
			if (f == null || !q.getOrDefault("path", "").startsWith("/apps/")) {
				json(ex, 400, "{\"error_code\":31062,\"error_msg\":\"file name is invalid\",\"request_id\":" + requestId + "}");
			} else if (method.equals("upload")) {
				Object[] part = multipart(ex).get("file");
				if (part == null) {
					json(ex, 400, "{\"error_code\":31208,\"error_msg\":\"form data error\",\"request_id\":" + requestId + "}");
				} else if (f.exists() && !"overwrite".equals(q.get("ondup"))) {
					json(ex, 400, "{\"error_code\":31061,\"error_msg\":\"file already exists\",\"request_id\":" + requestId + "}");
				} else if (!fits(((byte[]) part[1]).length, f)) {
					json(ex, 400, "{\"error_code\":31112,\"error_msg\":\"exceed quota\",\"request_id\":" + requestId + "}");
				} else {
					save(new ByteArrayInputStream((byte[]) part[1]), f);
					json(ex, 200, describe(f, requestId));
				}
			} else if (method.equals("mkdir")) {
				if (f.exists()) {
					json(ex, 400, "{\"error_code\":31061,\"error_msg\":\"file already exists\",\"request_id\":" + requestId + "}");
				} else {
					f.mkdirs();
					json(ex, 200, describe(f, requestId));
				}
			} else if (!f.exists()) {
				json(ex, 404, "{\"error_code\":31066,\"error_msg\":\"file does not exist\",\"request_id\":" + requestId + "}");
			} else if (method.equals("list")) {
				StringBuilder sb = new StringBuilder("{\"list\":[");
				boolean first = true;
				for (File c : children(f)) {
					sb.append(first ? "" : ",").append(describe(c, null));
					first = false;
				}
				json(ex, 200, sb.append("],\"request_id\":").append(requestId).append("}").toString());
			} else if (method.equals("delete")) {
				delete(f);
				json(ex, 200, "{\"request_id\":" + requestId + "}");
			} else if (method.equals("download")) {
				sendFile(ex, f);
			} else {
				json(ex, 400, "{\"error_code\":31023,\"error_msg\":\"param error\",\"request_id\":" + requestId + "}");
			}
		} else {
			json(ex, 404, "{\"error_code\":3,\"error_msg\":\"Unsupported openapi method\",\"request_id\":" + requestId + "}");
		}
	}

	private String describe(File f, String requestId) {
		long time = f.lastModified() / 1000;
		return "{\"fs_id\":" + Math.abs((long) pathOf(f).hashCode()) + ",\"path\":" + quote(pathOf(f)) + ",\"ctime\":" + time + ",\"mtime\":" + time
				+ ",\"size\":" + (f.isDirectory() ? 0 : f.length()) + ",\"isdir\":" + (f.isDirectory() ? 1 : 0)
				+ (requestId == null ? "" : ",\"request_id\":" + requestId) + "}";
	}

	public String uploadLocation(String type, String folder, String name) {
		File dir = uploadFolder("/apps/Media Hub", type, folder);
		return uploadXml("POST", "https://" + PCS_HOST, "https://" + PCS_HOST + "/rest/2.0/pcs/file?method=upload&ondup=overwrite&access_token="
				+ enc(account().getProperty("token")) + "&path=" + enc(pathOf(dir) + "/" + name), null, null, name, "200");
	}

	public String downloadLocation(String id) {
		String path = new String(java.util.Base64.getUrlDecoder().decode(id), java.nio.charset.StandardCharsets.UTF_8);
		File f = file(path);
		return f == null || !f.isFile() ? null
				: downloadXml("https://" + PCS_HOST, "https://" + PCS_HOST + "/rest/2.0/pcs/file?method=download&access_token="
						+ enc(account().getProperty("token")) + "&path=" + enc(path), null);
	}
}
