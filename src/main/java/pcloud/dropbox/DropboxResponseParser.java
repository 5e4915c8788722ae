/*
 * Turns Dropbox JSON responses into the sync layer's objects: account details with quota, the
 * category folder paths found under the fixed root folder, and file listings. parseFileList builds
 * one FileItem2 per entry, uses the base64url form of each file path as its id, and converts both
 * timestamps through parseDateToMillis before passing the item to the inherited decorateFile. The
 * class also maps HTTP status codes to readable messages and supplies the thumbnail address that
 * the FileProcessor base asks for. It keeps no per-call state; the four static paths are only
 * read, and only by getRootFolderNames.
 */
package pcloud.dropbox;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import link.util.date.DateFormatter;
import pcloud.sync.AuthToken;
import pcloud.sync.CloudProvider;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileProcessor;
import pcloud.sync.CloudStorageSyncManager;

public class DropboxResponseParser extends FileProcessor {
	private static final Logger logger = LoggerFactory.getLogger(DropboxResponseParser.class);

	/**
	 * getRootFolderNames keeps only entries whose path equals one of these four exactly. The
	 * comparison is case-sensitive, so a folder that differs only in letter case is not reported.
	 */
	private static String photoFolderPath = "/Samsung Link/Photos";

	private static String musicFolderPath = "/Samsung Link/Music";

	private static String videoFolderPath = "/Samsung Link/Videos";

	private static String documentFolderPath = "/Samsung Link/Documents";
	
	static {
		new ArrayList();
	}

	/**
	 * The given token is stored unchanged and email comes from the top level. quota_info is read
	 * as a string and then parsed again as its own object. If either parse throws JSONException
	 * the method returns null, so callers must treat null as a failed lookup.
	 */
	public final DropboxUserInfo parseUserInfo(String response, String token) {
		logger.info(" + DropBoxResponseParser.parseUserId()");
		try {
			DropboxUserInfo userinfo = new DropboxUserInfo();
			JSONObject json = new JSONObject(response);
			userinfo.setToken(token);
			String user_id = optString(json, "uid");
			String display_name = optString(json, "display_name");
			String email = optString(json, "email");

			userinfo.setEmail(email);

			String jsonQuota = optString(json, "quota_info");
			JSONObject j = new JSONObject(jsonQuota);

			// quota becomes the limit and normal becomes the available capacity. Both stay strings
			// with no numeric conversion.
			String limitCapacity = optString(j, "quota");
			String availableCapacity = optString(j, "normal");
			userinfo.setLimitCapacity(limitCapacity);
			userinfo.setAvailableCapacity(availableCapacity);

			return userinfo;
		} catch (JSONException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Returns the matching paths in listing order. On a JSON error the list collected so far is
	 * returned, possibly empty, but never null.
	 */
	public final ArrayList getRootFolderNames(String response) {
		logger.info(" + DropBoxResponseParser.getRootOneFolderName()");

		ArrayList paths = new ArrayList();
		try {
			JSONObject jo = new JSONObject(response);
			String contents = optString(jo, "contents");

			JSONArray ja = new JSONArray(contents);
			for (int i = 0; i < ja.length(); i++) {
				if ((ja.getJSONObject(i).get("path").toString().equals(photoFolderPath))
						|| (ja.getJSONObject(i).get("path").toString().equals(musicFolderPath))
						|| (ja.getJSONObject(i).get("path").toString().equals(videoFolderPath))
						|| (ja.getJSONObject(i).get("path").toString().equals(documentFolderPath))) {
					paths.add(ja.getJSONObject(i).get("path").toString());
				}

			}

		} catch (JSONException e) {
			logger.error(e.getMessage());
		} 
		
		return paths;
	}

	/**
	 * English day and month names make parsing independent of the default locale. The parsed
	 * instant is rewritten as yyyy-MM-dd HH:mm:ss in the JVM default time zone, and DateFormatter
	 * turns that text into milliseconds.
	 */
	private static long parseDateToMillis(String date) {
		SimpleDateFormat inputFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		Date parsed = null;
		try {
			parsed = inputFormat.parse(date);
		} catch (ParseException e) {
			logger.error(e.getMessage());
		}
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String output = outputFormat.format(parsed);

		return DateFormatter.toMillis(output);

	}

	/**
	 * Any failure returns null and discards the items already built. A folder entry (icon folder)
	 * needs only path and gets kind collection. A file entry also needs bytes, client_mtime and
	 * modified.
	 */
	public final FileList parseFileList(String response) {
		logger.info("DropBoxRequest.parseGetList()");

		try {
			JSONObject jo = new JSONObject(response);
			String contents = optString(jo, "contents");

			JSONArray ja = new JSONArray(contents);

			FileList flist = new FileList();

			int len = ja.length();
			for (int i = 0; i < len; i++) {
				FileItem2 bi = new FileItem2();
				if (ja.getJSONObject(i).get("icon").toString()
						.equals("folder")) {
					bi.setFolderPath(ja.getJSONObject(i).get("path").toString());
					bi.setKind("collection");
				} else {
					// buildFileData later stores this id as Hash, and deleteFile reads that Hash
					// back to name the file on the server.
					String encodePath = CloudProvider.base64UrlEncode(ja.getJSONObject(i).get("path").toString());
					bi.setFilePath(ja.getJSONObject(i).get("path").toString());
					bi.setId(encodePath);
					bi.setSize(ja.getJSONObject(i).get("bytes").toString());

					// client_mtime becomes the created date and modified becomes the modified
					// date. Both are stored as decimal millisecond strings.
					String clientMTime = Long.toString(parseDateToMillis(ja.getJSONObject(i).get("client_mtime").toString()));
					String modifiedTime = Long.toString(parseDateToMillis(ja.getJSONObject(i).get("modified").toString()));

					bi.setCreatedDate(clientMTime);
					bi.setModifiedDate(modifiedTime);
					bi.setKind("file");
					// decorateFile's return value replaces the item, so the object added to the
					// list is whatever it returns.
					bi = decorateFile(bi.getFilePath(), null, bi);
				}
				flist.addItem(bi);
			}
			return flist;
		} catch (JSONException e) {
			logger.error(e.getMessage());
		} catch (Exception e) {
			e.fillInStackTrace();
			logger.error(e.getMessage());
		}
		
		return null;

	}

	/**
	 * Any status not listed, for example 500, falls through to the default text.
	 */
	public static String getErrorMessage(int statusCode) {
		String errorMsg;
		switch (statusCode) {
		case 304:
			errorMsg = "Dropbox Message : The folder contents have not changed (relies on hash parameter).";
			break;
		case 400:
			errorMsg = "Dropbox Message : Bad input parameter. Error message should indicate which one and why.";
			break;
		case 401:
			errorMsg = "Dropbox Message : Bad or expired token. This can happen if the user or Dropbox revoked or expired an access token. To fix, you should re-authenticate the user.";
			break;
		case 403:
			errorMsg = "Dropbox Message : Bad OAuth request (wrong consumer key, bad nonce, expired timestamp...). Unfortunately, re-authenticating the user won't help here.";
			break;
		case 404:
			errorMsg = "Dropbox Message : File or folder not found at the specified path.";
			break;
		case 405:
			errorMsg = "Dropbox Message : Request method not expected (generally should be GET or POST).";
			break;
		case 406:
			errorMsg = "Dropbox Message : There are too many file entries to return.";
			break;
		case 411:
			errorMsg = "Dropbox Message : Missing Content-Length header (this endpoint doesn't support HTTP chunked transfer encoding).";
			break;
		case 415:
			errorMsg = "Dropbox Message : The image is invalid and cannot be converted to a thumbnail.";
			break;
		case 429:
			errorMsg = "Dropbox Message : Your app is making too many requests and is being rate limited. 429s can trigger on a per-app or per-user basis.";
			break;
		case 503:
			errorMsg = "Dropbox Message : If the response includes the Retry-After header, this means your OAuth 1.0 app is being rate limited. Otherwise, this indicates a transient server error, and your app should retry its request.";
			break;
		case 507:
			errorMsg = "Dropbox Message : User is over Dropbox storage quota.";
			break;
		default:
			errorMsg = "Dropbox Message : Server error. Check DropboxOps.";
		}

		return errorMsg;
	}

	/**
	 * Builds the large-size thumbnail address from the dropbox root and the item's file path, then
	 * passes it through encodeUrl.
	 */
	@Override
	protected final String buildThumbnailUrl(AuthToken token, FileItem2 item) {
		String root = "dropbox";
		String path = item.getFilePath();
		String url = "https://api-content.dropbox.com/1/thumbnails/" + root + path + "?size=l";
		url = CloudStorageSyncManager.encodeUrl(url);
		return url;
	}

}
