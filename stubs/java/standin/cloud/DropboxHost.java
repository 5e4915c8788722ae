// Stand-in for the Dropbox API v1 (api.dropbox.com, api-content.dropbox.com).
package standin.cloud;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class DropboxHost extends CloudHost {
	public static final String API_HOST = "api.dropbox.com";
	public static final String CONTENT_HOST = "api-content.dropbox.com";

	public DropboxHost(File dataDir) {
		super(dataDir, "dropbox");
	}

	public String[] hostNames() {
		return new String[] { API_HOST, CONTENT_HOST };
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = path(ex);
		String token = bearer(ex);
		if (token == null) {
			token = oauthValue(ex, "oauth_token");
		}
		if (!tokenValid(token)) {
			json(ex, 401, "{\"error\": \"The given OAuth 2 access token doesn't exist or has expired.\"}");
			return;
		}
		String method = ex.getRequestMethod();
		if (path.equals("/1/oauth2/token_from_oauth1") && method.equals("POST")) {
			// Echoes the caller's own token back, whereas Dropbox's token_from_oauth1 issues a new
			// OAuth 2 token for the given OAuth 1 credentials.
			json(ex, 200, "{\"access_token\": " + quote(token) + ", \"token_type\": \"bearer\"}");
		} else if (path.equals("/1/account/info")) {
			json(ex, 200, "{\"uid\": \"" + Math.abs(email().hashCode()) + "\", \"display_name\": \"Dropbox user\", \"email\": " + quote(email())
					+ ", \"quota_info\": {\"quota\": \"" + quota() + "\", \"normal\": \"" + used() + "\", \"shared\": \"0\"}}");
		} else if (path.startsWith("/1/metadata/dropbox")) {
			File f = file(path.substring(19));
			if (f == null || !f.exists()) {
				json(ex, 404, "{\"error\": \"Path '" + path.substring(19) + "' not found\"}");
				return;
			}
			StringBuilder sb = new StringBuilder(describe(f));
			if (f.isDirectory()) {
				sb.setLength(sb.length() - 1);
				sb.append(", \"contents\": [");
				boolean first = true;
				for (File c : children(f)) {
					sb.append(first ? "" : ", ").append(describe(c));
					first = false;
				}
				sb.append("]}");
			}
			json(ex, 200, sb.toString());
		} else if (path.equals("/1/fileops/create_folder") || path.equals("/1/fileops/delete")) {
			Map<String, String> form = parse(new String(body(ex), StandardCharsets.UTF_8));
			File f = file(form.get("path"));
			if (f == null || f.equals(root)) {
				json(ex, 400, "{\"error\": \"Bad path\"}");
			} else if (path.endsWith("create_folder")) {
				if (f.exists()) {
					json(ex, 403, "{\"error\": \" at path '" + form.get("path") + "' already exists\"}");
				} else {
					f.mkdirs();
					json(ex, 200, describe(f));
				}
			} else if (!f.exists()) {
				json(ex, 404, "{\"error\": \"Path '" + form.get("path") + "' not found\"}");
			} else {
				String meta = describe(f);
				delete(f);
				json(ex, 200, meta);
			}
		} else if (path.startsWith("/1/thumbnails/dropbox")) {
			// Always scales to 640x480 and ignores the size and format parameters, whereas Dropbox
			// picks the bounding box from size and the image type from format.
			byte[] thumb = thumbnail(file(path.substring(21)), 640, 480);
			if (thumb == null) {
				json(ex, 415, "{\"error\": \"Image is invalid and cannot be converted to a thumbnail.\"}");
			} else {
				send(ex, 200, "image/jpeg", thumb);
			}
		} else if (path.startsWith("/1/files/dropbox")) {
			sendFile(ex, file(path.substring(16)));
		} else if (path.startsWith("/1/files_put/dropbox") && (method.equals("PUT") || method.equals("POST"))) {
			File f = file(path.substring(20));
			byte[] data = body(ex);
			if (!fits(data.length, f)) {
				json(ex, 507, "{\"error\": \"User is over Dropbox storage quota.\"}");
				return;
			}
			save(data, f);
			json(ex, 200, describe(f));
		} else {
			json(ex, 404, "{\"error\": \"Unknown request\"}");
		}
	}

	private String describe(File f) {
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
		String time = fmt.format(new Date(f.lastModified()));
		String path = pathOf(f);
		if (f.isDirectory()) {
			return "{\"size\": \"0 bytes\", \"bytes\": 0, \"path\": " + quote(path) + ", \"is_dir\": true, \"icon\": \"folder\", \"root\": \"dropbox\", \"modified\": \""
					+ time + "\"}";
		}
		String icon = f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)") ? "page_white_picture" : "page_white";
		return "{\"size\": \"" + f.length() + " bytes\", \"bytes\": " + f.length() + ", \"path\": " + quote(path) + ", \"is_dir\": false, \"icon\": \"" + icon
				+ "\", \"root\": \"dropbox\", \"client_mtime\": \"" + time + "\", \"modified\": \"" + time + "\", \"thumb_exists\": "
				+ icon.endsWith("picture") + "}";
	}

	public String uploadLocation(String type, String folder, String name) {
		File dir = uploadFolder("/Samsung Link", type, folder);
		return uploadXml("PUT", "https://" + CONTENT_HOST, "https://" + CONTENT_HOST + "/1/files_put/dropbox" + encPath(pathOf(dir)) + "/" + enc(name),
				new String[] { "Authorization", "Bearer " + account().getProperty("token") }, null, name, "200");
	}

	public String downloadLocation(String id) {
		String path = new String(java.util.Base64.getUrlDecoder().decode(id.replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
		File f = file(path);
		return f == null || !f.isFile() ? null
				: downloadXml("https://" + CONTENT_HOST, "https://" + CONTENT_HOST + "/1/files/dropbox" + encPath(path),
						new String[] { "Authorization", "Bearer " + account().getProperty("token") });
	}
}
