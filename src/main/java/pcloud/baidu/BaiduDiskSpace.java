/*
 * Turns JSON responses from the storage service into the sync model's objects and supplies the
 * thumbnail URL for files. Each parse method builds a JSONObject from the text and returns null
 * when the JSON is malformed or a required key is missing. parseGetList walks the list array into
 * a FileList. Folders are marked as collections and keep their own path as folder path, while
 * files are passed to the inherited decorateFile along with the token.
 */
package pcloud.baidu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.upnp.UrlEncoder;
import pcloud.sync.AuthToken;
import pcloud.sync.CloudProvider;
import pcloud.sync.FileItem2;
import pcloud.sync.FileList;
import pcloud.sync.FileProcessor;

public class BaiduDiskSpace extends FileProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaiduDiskSpace.class);

    public BaiduDiskSpace() {
    }
    
    public final BaiduUserInfo parseUserInfo(String json) {
        LOGGER.info("BaiduDiskSpace.parseUserInfo()");

        BaiduUserInfo userInfo = null;

        try {
            // Malformed JSON throws JSONException, which the catch turns into a null result.
            JSONObject jsonObject = new JSONObject(json);

            userInfo = new BaiduUserInfo();

            // Only the user id is stored on the returned record.
            userInfo.setUserId(optString(jsonObject, "userid"));
            optString(jsonObject, "username");
            optString(jsonObject, "birthday");
            optString(jsonObject, "portrait");
        } catch (JSONException e) {
            LOGGER.error(e.getMessage());
            return null;
        }

        return userInfo;
    }

    public final DiskSpaceInfo parseDiskSpace(String json) {
        LOGGER.info("BaiduDiskSpace.parseDiskSpace()");

        DiskSpaceInfo spaceInfo = null;

        try {
            JSONObject jsonObject = new JSONObject(json);

            spaceInfo = new DiskSpaceInfo();

            // Values are read with the inherited optString rather than getters that throw, so
            // absent keys don't fail the parse.
            spaceInfo.setQuota(optString(jsonObject, "quota"));
            spaceInfo.setUsed(optString(jsonObject, "used"));
            spaceInfo.setRequestId(optString(jsonObject, "request_id"));

        } catch (JSONException e) {
            LOGGER.error(e.getMessage());
            return null;
        }

        return spaceInfo;
    }

    /**
     * Returns an empty result object whenever the response is valid JSON; none of the response
     * values are kept on it.
     */
    public final BaiduCreateDirResult parseCreateDirectory(String json) {
        LOGGER.info("BaiduDiskSpace.parseCreateDirectory()");

        BaiduCreateDirResult result = null;

        try {
            JSONObject jsonObject = new JSONObject(json);

            result = new BaiduCreateDirResult();

            optString(jsonObject, "mtime");
            optString(jsonObject, "ctime");
            optString(jsonObject, "fs_id");
            optString(jsonObject, "path");
            optString(jsonObject, "request_id");

        } catch (JSONException e) {
            LOGGER.error(e.getMessage());
            return null;
        }

        return result;
    }

    public final FileList parseGetList(AuthToken token, String json) {
        LOGGER.info("BaiduDiskSpace.parseGetList()");

        FileList fileList = null;

        JSONArray array = null;
        FileItem2 fileItem = null;

        try {
            JSONObject jsonObject = new JSONObject(json);

            // getJSONArray throws when list is missing or isn't an array, so such a response
            // yields null rather than an empty FileList.
            array = jsonObject.getJSONArray("list");

            if (array != null) {
                fileList = new FileList();
                for (int cnt = 0; cnt < array.length(); ++cnt) {

                    LOGGER.info("path : " + array.getJSONObject(cnt).getString("path").toString());

                    fileItem = new FileItem2();
                    fileItem.setFilePath(array.getJSONObject(cnt).getString("path").toString());
                    // The id is the base64Url-encoded path, so it stays stable for a path and
                    // changes when the item moves or is renamed.
                    fileItem.setId(CloudProvider.base64UrlEncode(fileItem.getFilePath()));
                    // Unlike optString, get throws when ctime, mtime, size or isdir is missing, so
                    // one incomplete entry fails the whole listing.
                    fileItem.setCreatedDate(array.getJSONObject(cnt).get("ctime").toString());
                    fileItem.setModifiedDate(array.getJSONObject(cnt).get("mtime").toString());
                    fileItem.setSize(array.getJSONObject(cnt).get("size").toString());
                    // isdir is compared as text, so both the number 1 and the string "1" mark a
                    // folder.
                    if (array.getJSONObject(cnt).get("isdir").toString().equals("1")) {
                        fileItem.setKind("collection");
                        fileItem.setFolderPath(fileItem.getFilePath());
                    } else {
                        fileItem.setKind("file");
                        // decorateFile may return a different item; the returned one is what gets
                        // added.
                        fileItem = decorateFile(fileItem.getFilePath(), token, fileItem);
                    }
                    fileList.addItem(fileItem);
                }
            }

        } catch (JSONException e) {
            LOGGER.error(e.getMessage());
            return null;
        }

        return fileList;
    }

    /**
     * Builds a URL asking the service to generate a 122 by 122 thumbnail at quality 100 for the
     * file path. Each query value goes through UrlEncoder.encode separately. The URL carries the
     * access token, which downloadThumbnail masks before logging.
     */
    @Override
    protected final String buildThumbnailUrl(AuthToken tokenInfo, FileItem2 fileItem) {
        String metaUrl = "https://pcs.baidu.com/rest/2.0/pcs/thumbnail?access_token="
                + UrlEncoder.encode(tokenInfo.getAccessToken()) + "&method="
                + UrlEncoder.encode("generate") + "&path=" + UrlEncoder.encode(fileItem.getFilePath())
                + "&quality=" + UrlEncoder.encode("100") + "&width=" + UrlEncoder.encode("122")
                + "&height=" + UrlEncoder.encode("122");

        return metaUrl;
    }
}
