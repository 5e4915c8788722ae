/*
 * Turns Box 2.0 JSON answers into the sync layer's objects. Every listing goes through entriesOf,
 * which accepts both the folder answer and the bare items answer. findFolderIds keeps only folder
 * entries, which the link-folder and category lookups filter further. parseFileList builds
 * FileItem2 objects whose paths are the owner path plus the entry name, and drops file entries
 * that the inherited decorateFile turns into null. JSON errors are logged and become null or an
 * empty map, not exceptions.
 */
package pcloud.box.service;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.sync.AuthToken;
import pcloud.sync.CloudStorageSyncManager;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileProcessor;

/**
 * Parses the JSON answers of the Box 2.0 API.
 */
public class BoxResponseParser extends FileProcessor {
	private static final Logger logger = LoggerFactory.getLogger(BoxResponseParser.class);

	static final String LINK_FOLDER_NAME = "Media Share";

	public BoxResponseParser() {
	}

	public final UserInfo parseUserInfo(String json) {
		try {
			JSONObject user = new JSONObject(json);
			String login = optString(user, "login");
			// Login is the only required field; id and the space values may come back null, and
			// BoxNet rejects the null space values.
			if (login == null) {
				logger.error("no login in users/me");
				return null;
			}
			UserInfo userInfo = new UserInfo();
			userInfo.setId(optString(user, "id"));
			userInfo.setLogin(login);
			userInfo.setSpaceAmount(optString(user, "space_amount"));
			userInfo.setSpaceUsed(optString(user, "space_used"));
			return userInfo;
		} catch (JSONException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	/** id of the link folder below the root folder (folders/0), or "" */
	public final String parseLinkFolderId(String json) {
		String id = findFolderIds(json).get(LINK_FOLDER_NAME);
		return id == null ? "" : id;
	}

	/** category name -> folder id of the category folders found in the link folder */
	public final Map<String, String> parseMediaFolderIds(String json) {
		Map<String, String> folderIds = findFolderIds(json);
		Map<String, String> categories = new HashMap<String, String>();
		for (String category : CloudStorageSyncManager.categoryNames) {
			// Only names from CloudStorageSyncManager.categoryNames are kept, so other folders in
			// the link folder are ignored.
			if (folderIds.containsKey(category)) {
				categories.put(category, folderIds.get(category));
			}
		}
		return categories;
	}

	public final FileList parseFileList(String json, String ownerPath) {
		try {
			JSONArray entries = entriesOf(new JSONObject(json));
			if (entries == null) {
				return null;
			}
			FileList list = new FileList();
			for (int i = 0; i < entries.length(); i++) {
				// One entry that is not a JSON object throws JSONException and makes the whole
				// list null.
				JSONObject entry = entries.getJSONObject(i);
				String name = optString(entry, "name");
				// Example: owner path "/Media Share/Photos" and name "a.jpg" give "/Media
				// Share/Photos/a.jpg".
				String path = ownerPath + "/" + name;
				FileItem2 item = new FileItem2();
				item.setName(name);
				item.setId(optString(entry, "id"));
				if ("folder".equals(optString(entry, "type"))) {
					// Folders become "collection" items whose file and folder paths are both the
					// full path; they get no size, dates or URI.
					item.setKind("collection");
					item.setFilePath(path);
					item.setFolderPath(path);
				} else {
					item.setKind("file");
					item.setFilePath(path);
					item.setSize(optString(entry, "size"));
					item.setCreatedDate(toMillis(optString(entry, "content_created_at")));
					item.setModifiedDate(toMillis(optString(entry, "content_modified_at")));
					item.setUri("https://api.box.com/2.0/files/" + item.getId() + "/content");
					// decorateFile may return a different item or null; with null the entry is
					// left out of the list.
					item = decorateFile(path, null, item);
					if (item == null) {
						continue;
					}
				}
				list.addItem(item);
			}
			return list;
		} catch (JSONException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	public final String getErrorMessage(int statusCode) {
		switch (statusCode) {
		case 400:
			return "Box Message : Bad request.";
		case 401:
			return "Box Message : Unauthorized. The access token is missing, invalid or expired.";
		case 403:
			return "Box Message : Forbidden. The user has no access to the item.";
		case 404:
			return "Box Message : Item not found.";
		case 405:
			return "Box Message : Method not allowed.";
		case 409:
			return "Box Message : Conflict. An item with the same name already exists.";
		case 412:
			return "Box Message : Precondition failed.";
		case 429:
			return "Box Message : Too many requests.";
		case 507:
			return "Box Message : Insufficient storage.";
		default:
			// Any code not listed above, 4xx codes included, falls here; 410 gives "Box Message :
			// Server error (410).".
			return "Box Message : Server error (" + statusCode + ").";
		}
	}

	@Override
	protected final String buildThumbnailUrl(AuthToken accessToken, FileItem2 item) {
		// The token is not used; the URL asks for a PNG of at least 256 by 256 pixels.
		return "https://api.box.com/2.0/files/" + item.getId() + "/thumbnail.png?min_height=256&min_width=256";
	}

	private static Map<String, String> findFolderIds(String json) {
		Map<String, String> ids = new HashMap<String, String>();
		try {
			JSONArray entries = entriesOf(new JSONObject(json));
			if (entries != null) {
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					if ("folder".equals(optString(entry, "type"))) {
						// Two folders with the same name keep the id of the later entry.
						ids.put(optString(entry, "name"), optString(entry, "id"));
					}
				}
			}
		} catch (JSONException e) {
			logger.error(e.getMessage());
		}
		return ids;
	}

	// folders/{id} answers the folder with its item_collection, folders/{id}/items the collection itself
	private static JSONArray entriesOf(JSONObject json) {
		// A top-level entries array wins; otherwise item_collection.entries is used, and the
		// result is null when neither is present.
		if (json.has("entries")) {
			return json.getJSONArray("entries");
		}
		JSONObject collection = json.optJSONObject("item_collection");
		return collection == null ? null : collection.optJSONArray("entries");
	}

	private static String toMillis(String date) {
		if (date == null) {
			return null;
		}
		try {
			// Example: "1970-01-01T00:00:01Z" becomes "1000"; a text without an offset fails to
			// parse, is logged and gives null.
			return String.valueOf(OffsetDateTime.parse(date).toInstant().toEpochMilli());
		} catch (DateTimeParseException e) {
			logger.error(e.getMessage());
			return null;
		}
	}
}
