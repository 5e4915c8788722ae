/*
 * Calls Baidu PCS 2.0 and the Baidu passport user API through one shared instance. Each public
 * method puts the URL-encoded access token, and for file calls the PCS method name and path, into
 * the query string. It then fetches or posts with the inherited HTTP helpers, screens the answer
 * with hasError and hands it to the BaiduDiskSpace parser. It returns null, or false, when there
 * is no answer or an error answer. checkFile and requestFileList both list through listDirectory.
 */
package pcloud.baidu;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.upnp.UrlEncoder;
import pcloud.sync.AuthToken;
import pcloud.sync.FileCheckListener;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileListing;
import pcloud.sync.HttpFileClient;

/**
 * Baidu PCS 2.0 client: user, quota, directory listing, directory creation and deletion.
 */
public class BoxClient extends HttpFileClient implements FileCheckListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(BoxClient.class);

	private static final String PCS_URL = "https://pcs.baidu.com/rest/2.0/pcs/";
	private static final String USER_INFO_URL = "https://openapi.baidu.com/rest/2.0/passport/users/getInfo";

	/**
	 * Built eagerly; the private constructor leaves getInstance as the only way to reach it.
	 */
	private static final BoxClient instance = new BoxClient();

	private final BaiduDiskSpace parser = new BaiduDiskSpace();

	private BoxClient() {
	}

	public static BoxClient getInstance() {
		return instance;
	}

	public final BaiduUserInfo getUserInfo(AuthToken token) {
		// Unlike the other calls, this answer is not run through hasError, so any non-null text
		// goes to the parser.
		String json = getTextWithHeaders(USER_INFO_URL + "?access_token=" + UrlEncoder.encode(token.getAccessToken()), new ArrayList());
		return json == null ? null : parser.parseUserInfo(json);
	}

	public final DiskSpaceInfo getDiskSpace(AuthToken token) {
		String json = getTextWithHeaders(PCS_URL + "quota?method=info&access_token=" + UrlEncoder.encode(token.getAccessToken()), new ArrayList());
		if (json == null || hasError(json)) {
			return null;
		}
		return parser.parseDiskSpace(json);
	}

	public final FileList listDirectory(AuthToken token, String path) {
		String json = getTextWithHeaders(fileUrl("list", token, path), new ArrayList());
		if (json == null || hasError(json)) {
			return null;
		}
		return parser.parseGetList(token, json);
	}

	public final BaiduCreateDirResult createDirectory(AuthToken token, String path) {
		String json = postText(fileUrl("mkdir", token, path), new ArrayList(), null);
		if (json == null || hasError(json)) {
			return null;
		}
		return parser.parseCreateDirectory(json);
	}

	public final boolean deleteFile(AuthToken token, String path) {
		String json = postText(fileUrl("delete", token, path), new ArrayList(), null);
		return json != null && !hasError(json);
	}

	@Override
	public final void checkFile(AuthToken authToken, FileListing listing, String folderId, String folderPath,
			String categoryLabel, String pageToken, boolean useFullPaths) {
		// The listing is looked up by folderPath; a missing or error answer marks the listing
		// failed with false instead of throwing.
		FileList list = listDirectory(authToken, folderPath);
		if (list != null) {
			collectFiles(authToken, list, listing, categoryLabel, useFullPaths);
		} else {
			listing.markFailed(false);
		}
	}

	@Override
	public final int getPageSize() {
		// Both paging hooks, getPageSize and getTotalPages, return 0 here.
		return 0;
	}

	@Override
	protected final FileList requestFileList(AuthToken accessToken, FileItem2 folder, String startNumber) {
		// startNumber is ignored; each request lists the whole folder by its file path.
		return listDirectory(accessToken, folder.getFilePath());
	}

	@Override
	protected final int getTotalPages(AuthToken accessToken, FileItem2 folder) {
		return 0;
	}

	/**
	 * Example: fileUrl("mkdir", token, "/apps/x") gives PCS_URL +
	 * "file?method=mkdir&access_token=" + the encoded token + "&path=" + the encoded "/apps/x".
	 */
	private static String fileUrl(String method, AuthToken token, String path) {
		return PCS_URL + "file?method=" + method + "&access_token=" + UrlEncoder.encode(token.getAccessToken())
				+ "&path=" + UrlEncoder.encode(path);
	}

	/**
	 * True both when the answer carries an error_code, logged with its error_msg, and when it is
	 * not valid JSON, so callers treat unparsable text as a failure.
	 */
	private static boolean hasError(String json) {
		try {
			JSONObject object = new JSONObject(json);
			if (object.has("error_code")) {
				LOGGER.error("baidu error " + object.opt("error_code") + " : " + object.opt("error_msg"));
				return true;
			}
			return false;
		} catch (JSONException e) {
			LOGGER.error(e.getMessage());
			return true;
		}
	}
}
