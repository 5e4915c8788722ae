// Stand-in for the Box Content API 2.0 (api.box.com, upload.box.com, dl.boxcloud.com).
package standin.cloud;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public class BoxHost extends CloudHost {
	public static final String API_HOST = "api.box.com";
	public static final String UPLOAD_HOST = "upload.box.com";
	public static final String DOWNLOAD_HOST = "dl.boxcloud.com";

	public BoxHost(File dataDir) {
		super(dataDir, "box");
	}

	public String[] hostNames() {
		return new String[] { API_HOST, UPLOAD_HOST, DOWNLOAD_HOST };
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = path(ex);
		String method = ex.getRequestMethod();
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host != null && host.startsWith(DOWNLOAD_HOST)) {
			// /d/1/<id>/<signature>/download
			String[] parts = path.split("/");
			File f = parts.length == 6 ? byId(parts[3]) : null;
			if (f == null || !f.isFile() || !sign(parts[3]).equals(parts[4])) {
				send(ex, 404, null, null);
			} else {
				sendFile(ex, f);
			}
			return;
		}
		if (!tokenValid(bearer(ex))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"Service\", error=\"invalid_token\", error_description=\"The access token provided is invalid.\"");
			send(ex, 401, null, null);
			return;
		}
		if (host != null && host.startsWith(UPLOAD_HOST)) {
			Map<String, Object[]> parts = multipart(ex);
			Object[] file = parts.get("filename");
			File parent = parts.containsKey("parent_id") ? byId(new String((byte[]) parts.get("parent_id")[1], StandardCharsets.UTF_8)) : null;
			if (file == null || parent == null || !parent.isDirectory()) {
				error(ex, 400, "bad_request", "Bad request");
				return;
			}
			File target = new File(parent, (String) file[0]);
			if (target.exists()) {
				json(ex, 409, "{\"type\":\"error\",\"status\":409,\"code\":\"item_name_in_use\",\"context_info\":{\"conflicts\":[" + describe(target) + "]}}");
				return;
			}
			if (!fits(((byte[]) file[1]).length, target)) {
				error(ex, 507, "storage_limit_exceeded", "Account storage limit reached");
				return;
			}
			save(new ByteArrayInputStream((byte[]) file[1]), target);
			json(ex, 201, "{\"total_count\":1,\"entries\":[" + describe(target) + "]}");
			return;
		}
		String[] parts = path.split("/");
		// "", "2.0", "folders"|"files"|"users", id, ...
		if (parts.length >= 4 && parts[2].equals("users") && parts[3].equals("me")) {
			json(ex, 200, "{\"type\":\"user\",\"id\":\"" + Math.abs(email().hashCode()) + "\",\"name\":\"Box user\",\"login\":" + quote(email())
					+ ",\"space_amount\":" + quota() + ",\"space_used\":" + used() + "}");
		} else if (parts.length == 3 && parts[2].equals("folders") && method.equals("POST")) {
			JSONObject req = new JSONObject(new String(body(ex), StandardCharsets.UTF_8));
			File parent = byId(req.getJSONObject("parent").getString("id"));
			if (parent == null || !parent.isDirectory()) {
				error(ex, 404, "not_found", "Not Found");
				return;
			}
			File dir = new File(parent, req.getString("name"));
			if (dir.exists()) {
				json(ex, 409, "{\"type\":\"error\",\"status\":409,\"code\":\"item_name_in_use\",\"context_info\":{\"conflicts\":[" + describe(dir) + "]}}");
			} else {
				dir.mkdirs();
				json(ex, 201, describe(dir));
			}
		} else if (parts.length >= 4 && (parts[2].equals("folders") || parts[2].equals("files"))) {
			File f = byId(parts[3]);
			if (f == null || f.isDirectory() != parts[2].equals("folders")) {
				error(ex, 404, "not_found", "Not Found");
			} else if (parts.length == 4 && method.equals("DELETE")) {
				send(ex, delete(f) ? 204 : 404, null, null);
			} else if (parts.length == 4 && method.equals("GET")) {
				String json = describe(f);
				if (f.isDirectory()) {
					json = json.substring(0, json.length() - 1) + ",\"item_collection\":" + items(f, 0, 100) + "}";
				}
				json(ex, 200, json);
			} else if (parts.length == 5 && parts[4].equals("items")) {
				Map<String, String> q = query(ex);
				json(ex, 200, items(f, Integer.parseInt(q.getOrDefault("offset", "0")), Integer.parseInt(q.getOrDefault("limit", "100"))));
			} else if (parts.length == 5 && parts[4].equals("content")) {
				redirect(ex, "https://" + DOWNLOAD_HOST + "/d/1/" + id(f) + "/" + sign(id(f)) + "/download");
			} else if (parts.length == 5 && parts[4].startsWith("thumbnail.")) {
				byte[] thumb = thumbnail(f, 256, 256);
				if (thumb == null) {
					send(ex, 415, null, null);
				} else {
					send(ex, 200, "image/jpeg", thumb);
				}
			} else {
				error(ex, 405, "method_not_allowed", "Method Not Allowed");
			}
		} else {
			error(ex, 404, "not_found", "Not Found");
		}
	}

	private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
		json(ex, status, "{\"type\":\"error\",\"status\":" + status + ",\"code\":\"" + code + "\",\"message\":\"" + message + "\"}");
	}

	private String items(File dir, int offset, int limit) {
		List<File> list = children(dir);
		StringBuilder sb = new StringBuilder("{\"total_count\":" + list.size() + ",\"entries\":[");
		for (int i = offset; i < list.size() && i < offset + limit; i++) {
			sb.append(i > offset ? "," : "").append(describe(list.get(i)));
		}
		return sb.append("],\"offset\":").append(offset).append(",\"limit\":").append(limit).append("}").toString();
	}

	private String describe(File f) {
		// Both timestamps come from the file's last-modified time, cut to whole seconds and given
		// in UTC, whereas Box reports content creation and modification times separately.
		String time = Instant.ofEpochMilli(f.lastModified() / 1000 * 1000).atOffset(ZoneOffset.UTC).toString();
		return "{\"type\":\"" + (f.isDirectory() ? "folder" : "file") + "\",\"id\":\"" + id(f) + "\",\"name\":" + quote(f.equals(root) ? "All Files" : f.getName())
				+ ",\"size\":" + (f.isDirectory() ? 0 : f.length()) + ",\"content_created_at\":\"" + time + "\",\"content_modified_at\":\"" + time + "\"}";
	}

	public String uploadLocation(String type, String folder, String name) {
		File dir = uploadFolder("/Media Share", type, folder);
		return uploadXml("POST", "https://" + UPLOAD_HOST, "https://" + UPLOAD_HOST + "/api/2.0/files/content",
				new String[] { "Authorization", "Bearer " + account().getProperty("token") }, new String[] { "filename", name, "parent_id", id(dir) }, name,
				"201");
	}

	public String downloadLocation(String id) {
		File f = byId(id);
		return f == null || !f.isFile() ? null : downloadXml(DOWNLOAD_HOST, "https://" + DOWNLOAD_HOST + "/d/1/" + id + "/" + sign(id) + "/download", null);
	}
}
