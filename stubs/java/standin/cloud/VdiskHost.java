// Stand-in for Sina Vdisk/Weipan (openapi.vdisk.me, api.weipan.cn, direct-upload-vdisk.sina.com.cn, data.weipan.cn).
package standin.cloud;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class VdiskHost extends CloudHost {
	public static final String OPENAPI_HOST = "openapi.vdisk.me";
	public static final String ACCOUNT_HOST = "api.weipan.cn";
	public static final String UPLOAD_HOST = "direct-upload-vdisk.sina.com.cn";
	public static final String DATA_HOST = "data.weipan.cn";
	private static final int PAGE_SIZE = 100;

	public VdiskHost(File dataDir) {
		super(dataDir, "vdisk");
	}

	public String[] hostNames() {
		return new String[] { OPENAPI_HOST, ACCOUNT_HOST, UPLOAD_HOST, DATA_HOST };
	}

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		Map<String, String> q = query(ex);
		String path = path(ex);
		if (host != null && host.startsWith(DATA_HOST)) {
			// /<id>/<signature>
			String[] parts = path.split("/");
			File f = parts.length == 3 ? byId(parts[1]) : null;
			if (f == null || !f.isFile() || !sign(parts[1]).equals(parts[2])) {
				send(ex, 404, null, null);
			} else if (q.containsKey("maxsize.60") || q.containsKey("maxsize.191")) {
				byte[] thumb = thumbnail(f, 191, 191);
				send(ex, thumb == null ? 404 : 200, "image/jpeg", thumb);
			} else {
				sendFile(ex, f);
			}
			return;
		}
		if (!tokenValid(q.get("token"))) {
			json(ex, 401, "{\"err_code\":\"701\",\"err_msg\":\"token expired\"}");
			return;
		}
		if (host != null && host.startsWith(ACCOUNT_HOST)) {
			json(ex, 200, "{\"uid\":\"" + Math.abs(email().hashCode()) + "\",\"sina_uid\":\"0\",\"user_name\":" + quote(email()) + ",\"screen_name\":" + quote(email())
					+ ",\"quota_info\":{\"quota\":\"" + quota() + "\",\"consumed\":\"" + used() + "\"}}");
			return;
		}
		if (host != null && host.startsWith(UPLOAD_HOST)) {
			File dir = byId(q.get("folder_id"));
			String name = q.get("file_name");
			if (dir == null || !dir.isDirectory() || name == null || name.contains("/")) {
				json(ex, 200, "{\"err_code\":\"602\",\"err_msg\":\"folder not exist\"}");
				return;
			}
			File f = new File(dir, name);
			byte[] data;
			if (ex.getRequestMethod().equals("POST")) {
				Object[] part = multipart(ex).get("file");
				if (part == null) {
					json(ex, 200, "{\"err_code\":\"601\",\"err_msg\":\"no file\"}");
					return;
				}
				data = (byte[]) part[1];
			} else {
				data = body(ex);
			}
			if (!fits(data.length, f)) {
				json(ex, 507, "{\"err_code\":\"605\",\"err_msg\":\"space not enough\"}");
				return;
			}
			save(data, f);
			json(ex, 200, "{\"err_code\":\"0\",\"err_msg\":\"\",\"data\":" + describe(f) + "}");
			return;
		}
		String a = q.getOrDefault("a", "");
		if (a.equals("get_dirid_with_path")) {
			File dir = file(q.get("path"));
			if (dir == null || !dir.isDirectory()) {
				json(ex, 200, "{\"err_code\":\"602\",\"err_msg\":\"dir not exist\"}");
			} else {
				json(ex, 200, "{\"err_code\":\"0\",\"err_msg\":\"\",\"data\":{\"id\":\"" + id(dir) + "\"}}");
			}
		} else if (a.equals("create_dir")) {
			File parent = byId(q.get("parent_id"));
			String name = q.get("create_name");
			if (parent == null || !parent.isDirectory() || name == null || name.contains("/")) {
				json(ex, 200, "{\"err_code\":\"602\",\"err_msg\":\"dir not exist\"}");
			} else if (new File(parent, name).exists()) {
				json(ex, 200, "{\"err_code\":\"603\",\"err_msg\":\"dir already exists\"}");
			} else {
				File dir = new File(parent, name);
				dir.mkdirs();
				json(ex, 200, "{\"err_code\":\"0\",\"err_msg\":\"\",\"data\":" + describe(dir) + "}");
			}
		} else if (a.equals("getlist")) {
			File dir = byId(q.get("dir_id"));
			if (dir == null || !dir.isDirectory()) {
				json(ex, 200, "{\"err_code\":\"602\",\"err_msg\":\"dir not exist\"}");
				return;
			}
			List<File> list = children(dir);
			int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
			StringBuilder sb = new StringBuilder("{\"err_code\":\"0\",\"err_msg\":\"\",\"data\":{\"list\":[");
			for (int i = (page - 1) * PAGE_SIZE; i < list.size() && i < page * PAGE_SIZE; i++) {
				sb.append(i > (page - 1) * PAGE_SIZE ? "," : "").append(describe(list.get(i)));
			}
			int pages = Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE);
			json(ex, 200, sb.append("],\"pageinfo\":{\"page\":\"" + page + "\",\"pageTotal\":\"" + pages + "\"}}}").toString());
		} else if (a.equals("get_file_info") || a.equals("delete_file")) {
			File f = byId(q.get("fid"));
			if (f == null || !f.isFile()) {
				json(ex, 200, "{\"err_code\":\"604\",\"err_msg\":\"file not exist\"}");
			} else if (a.equals("delete_file")) {
				delete(f);
				json(ex, 200, "{\"err_code\":\"0\",\"err_msg\":\"\"}");
			} else {
				String d = describe(f);
				json(ex, 200, "{\"err_code\":\"0\",\"err_msg\":\"\",\"data\":" + d.substring(0, d.length() - 1) + ",\"s3_url\":\"http://" + DATA_HOST + "/" + id(f)
						+ "/" + sign(id(f)) + "\"}}");
			}
		} else {
			json(ex, 200, "{\"err_code\":\"1\",\"err_msg\":\"unknown method\"}");
		}
	}

	private String describe(File f) {
		long time = f.lastModified() / 1000;
		StringBuilder sb = new StringBuilder("{\"id\":\"" + id(f) + "\",\"name\":" + quote(f.getName()) + ",\"ctime\":\"" + time + "\",\"ltime\":\"" + time + "\"");
		if (f.isFile()) {
			sb.append(",\"dir_id\":\"").append(id(f.getParentFile())).append("\",\"length\":\"").append(f.length()).append("\"");
			if (f.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)")) {
				sb.append(",\"thumbnail\":\"http://" + DATA_HOST + "/" + id(f) + "/" + sign(id(f)) + "?maxsize.60\"");
			}
		}
		return sb.append("}").toString();
	}

	public String uploadLocation(String type, String folder, String name) {
		File dir = uploadFolder("/Media Hub", type, folder);
		return uploadXml("PUT", "http://" + UPLOAD_HOST, "http://" + UPLOAD_HOST + "/1/file/put?token=" + enc(account().getProperty("token")) + "&file_name="
				+ enc(name) + "&folder_id=" + id(dir), null, null, name, "200");
	}

	public String downloadLocation(String id) {
		File f = byId(id);
		return f == null || !f.isFile() ? null : downloadXml("http://" + DATA_HOST, "http://" + DATA_HOST + "/" + id + "/" + sign(id), null);
	}
}
