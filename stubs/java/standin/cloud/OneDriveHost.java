// Stand-in for OneDrive's Live Connect API v5.0 (apis.live.net) and its file host (storage.live.com).
package standin.cloud;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;

public class OneDriveHost extends CloudHost {
	public static final String API_HOST = "apis.live.net";
	public static final String FILE_HOST = "storage.live.com";

	public OneDriveHost(File dataDir) {
		super(dataDir, "skydrive");
	}

	public String[] hostNames() {
		return new String[] { API_HOST, FILE_HOST };
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String path = path(ex);
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host != null && host.startsWith(FILE_HOST)) {
			// /items/<id> and /thumb/<id>, signed for the current token
			String[] parts = path.split("/");
			File f = parts.length == 3 ? byId(parts[2]) : null;
			if (f == null || !sign(parts[2]).equals(q.get("t"))) {
				send(ex, 404, null, null);
			} else if (parts[1].equals("thumb")) {
				byte[] thumb = thumbnail(f, 176, 176);
				send(ex, thumb == null ? 404 : 200, "image/jpeg", thumb);
			} else {
				sendFile(ex, f);
			}
			return;
		}
		String token = q.containsKey("access_token") ? q.get("access_token") : bearer(ex);
		if (!tokenValid(token)) {
			json(ex, 401, "{\"error\":{\"code\":\"request_token_expired\",\"message\":\"The provided access token has expired.\"}}");
			return;
		}
		String rest = path.startsWith("/v5.0/") ? path.substring(6) : "";
		String method = ex.getRequestMethod();
		if (rest.equals("me")) {
			json(ex, 200, "{\"id\":\"" + Integer.toHexString(email().hashCode()) + "\",\"name\":\"OneDrive user\",\"emails\":{\"preferred\":" + quote(email())
					+ ",\"account\":" + quote(email()) + "}}");
			return;
		}
		if (rest.equals("me/skydrive/quota")) {
			json(ex, 200, "{\"quota\":" + quota() + ",\"available\":" + (quota() - used()) + "}");
			return;
		}
		String folderId = rest;
		String tail = null;
		int slash = rest.startsWith("me/skydrive") ? rest.indexOf('/', 11) : rest.indexOf('/');
		if (slash >= 0) {
			folderId = rest.substring(0, slash);
			tail = rest.substring(slash + 1);
		}
		File f = folderId.equals("me/skydrive") ? root : byId(folderId);
		if (f == null) {
			json(ex, 404, "{\"error\":{\"code\":\"resource_not_found\",\"message\":\"The resource could not be found.\"}}");
			return;
		}
		if (tail == null && method.equals("GET")) {
			json(ex, 200, describe(f));
		} else if (tail == null && method.equals("POST")) {
			String name = new org.json.JSONObject(new String(body(ex), StandardCharsets.UTF_8)).getString("name");
			File dir = new File(f, name);
			if (dir.exists()) {
				json(ex, 400, "{\"error\":{\"code\":\"resource_already_exists\",\"message\":\"The resource already exists.\"}}");
			} else {
				dir.mkdirs();
				json(ex, 201, describe(dir));
			}
		} else if (tail == null && method.equals("DELETE")) {
			send(ex, delete(f) ? 204 : 404, null, null);
		} else if ("files".equals(tail) && method.equals("GET")) {
			// Only offset and limit are read; Live Connect's filter and sort_by options for this
			// listing are ignored here.
			int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
			int limit = Integer.parseInt(q.getOrDefault("limit", "100"));
			StringBuilder sb = new StringBuilder("{\"data\":[");
			java.util.List<File> list = children(f);
			for (int i = offset; i < list.size() && i < offset + limit; i++) {
				sb.append(i > offset ? "," : "").append(describe(list.get(i)));
			}
			json(ex, 200, sb.append("]}").toString());
		} else if ("content".equals(tail) && method.equals("GET")) {
			redirect(ex, "https://" + FILE_HOST + "/items/" + id(f) + "?t=" + sign(id(f)));
		} else if (tail != null && tail.startsWith("files/") && method.equals("PUT")) {
			File target = new File(f, tail.substring(6));
			if (target.exists() && !"true".equals(q.get("overwrite"))) {
				json(ex, 400, "{\"error\":{\"code\":\"resource_already_exists\",\"message\":\"The resource already exists.\"}}");
				return;
			}
			byte[] data = body(ex);
			if (!fits(data.length, target)) {
				json(ex, 507, "{\"error\":{\"code\":\"resource_quota_exceeded\",\"message\":\"The user's storage quota has been exceeded.\"}}");
				return;
			}
			save(data, target);
			json(ex, 201, "{\"id\":\"" + id(target) + "\",\"name\":" + quote(target.getName()) + ",\"source\":\"https://" + FILE_HOST + "/items/"
					+ id(target) + "?t=" + sign(id(target)) + "\"}");
		} else {
			json(ex, 400, "{\"error\":{\"code\":\"request_url_invalid\",\"message\":\"The URL contains an invalid path.\"}}");
		}
	}

	public String uploadLocation(String type, String folder, String name) {
		File dir = uploadFolder("/Samsung Link", type, folder);
		return uploadXml("PUT", "https://" + API_HOST, "https://" + API_HOST + "/v5.0/" + id(dir) + "/files/" + enc(name) + "?overwrite=true&access_token="
				+ enc(account().getProperty("token")), null, null, name, "201:200");
	}

	public String downloadLocation(String id) {
		File f = byId(id);
		return f == null || !f.isFile() ? null : downloadXml(FILE_HOST, "https://" + FILE_HOST + "/items/" + id + "?t=" + sign(id), null);
	}

	private String describe(File f) {
		// created_time and updated_time both come from the file's last-modified time, whereas Live
		// Connect reports creation and update times separately.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = fmt.format(new Date(f.lastModified()));
		String parent = f.equals(root) ? null : f.getParentFile().equals(root) ? "me/skydrive" : id(f.getParentFile());
		StringBuilder sb = new StringBuilder("{\"id\":\"" + (f.equals(root) ? "me/skydrive" : id(f)) + "\",\"name\":" + quote(f.equals(root) ? "SkyDrive" : f.getName())
				+ ",\"parent_id\":" + quote(parent) + ",\"created_time\":\"" + time + "\",\"updated_time\":\"" + time + "\"");
		if (f.isDirectory()) {
			sb.append(",\"type\":\"folder\",\"size\":0,\"count\":").append(count(f));
		} else {
			String name = f.getName().toLowerCase();
			String type = name.matches(".*\\.(jpg|jpeg|png|gif|bmp)") ? "photo" : name.matches(".*\\.(mp4|avi|mkv|mov|wmv|3gp)") ? "video"
					: name.matches(".*\\.(mp3|m4a|wma|wav|flac|aac)") ? "audio" : "file";
			sb.append(",\"type\":\"").append(type).append("\",\"size\":").append(f.length());
			sb.append(",\"source\":\"https://" + FILE_HOST + "/items/" + id(f) + "?t=" + sign(id(f)) + "\"");
			if (type.equals("photo") || type.equals("video")) {
				String thumb = "https://" + FILE_HOST + "/thumb/" + id(f) + "?t=" + sign(id(f));
				sb.append(",\"picture\":\"").append(thumb).append("\",\"images\":[{\"type\":\"thumbnail\",\"source\":\"").append(thumb).append("\"}]");
			}
		}
		return sb.append("}").toString();
	}
}
