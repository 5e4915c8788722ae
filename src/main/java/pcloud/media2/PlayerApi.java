/*
 * Glue for remote media playback: posts JSON requests to a device's HTTP API (player metadata,
 * video bookmarks, item lists), converts library DidlItem objects to JSON, turns JSON item lists
 * from peers, remote devices and renderers into DidlItem playlists with stream URLs, and writes
 * playlist files. To pick a stream URL, the code sends a HEAD probe to the device's direct address
 * on port 16720 and falls back to the local forwarding endpoint on port 16716 when that probe
 * fails. All members are static and share the addressResolver and relayManager singletons;
 * parseDmrItems also updates relayManager's state. The HTTP and bookmark-sync methods rethrow
 * failures unchecked through sneakyThrow, while the parsing and conversion methods log failures
 * and return empty collections. writePlaylistFile writes ASX XML on Windows and an AppleScript
 * file on every other OS type.
 */
package pcloud.media2;

import app.upnp.DeviceXmlParser;
import dlna.content.QueryResult;
import dlna.content.directory.search.QueryExecutor;
import app.didl.MediaObject;
import app.browse.PropertyFilter;
import app.browse.BrowseFlag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import link.util.date.DateFormatter;
import link.util.system.SystemPaths;

import pcloud.net.http.client.ApiClient;
import pcloud.conn.SecLibManager;
import pcloud.device.DlnaManager;
import pcloud.signin.SignInManager;
import pcloud.sync2.SharePlayLibraryManager;

import pcloud.media.Album;
import pcloud.media.Album2;
import pcloud.media.Artist;
import pcloud.media.DidlItem;
import pcloud.media.Folder;
import pcloud.media.MediaItem;
import pcloud.media.MediaType;
import pcloud.media.Playlist;

import sconnect.system.OS;

/**
 * Has no instance state and no constructor logic; callers use only the static methods, which share
 * the two singleton fields below.
 */
public class PlayerApi {
	
	private static Logger log = LoggerFactory.getLogger(PlayerApi.class);
    private static SecLibManager addressResolver = SecLibManager.getInstance();
    /**
     * Used in two places: syncBookmarks finds a DMS through it, and parseDmrItems records the
     * direct-address state in it after a successful probe.
     */
    private static DlnaManager relayManager = DlnaManager.getInstance();	
	
    /**
     * Sends requestVo as a UTF-8 JSON body to /api/pCloud/device/player/metaInfo on deviceId and
     * parses the reply as a JSONObject. The group id comes from SignInManager at call time.
     * Failures are logged and rethrown unchecked, and each call creates its own client and shuts
     * it down again.
     */
    public static JSONObject requestMetaInfo(String deviceId, JSONObject requestVo, String proxyState) {
        log.info("call /device/player/metaInfo (start)");
        
        HttpClient httpClient = null;
        JSONObject result;
        
        try {
            // A null or empty proxyState is treated as "ON", so callers that pass nothing get the
            // :8080 port.
            if (proxyState == null || proxyState.isEmpty()) {
                proxyState = "ON";
            }
            
            // The comparison is case-sensitive: "ON" yields ":8080", while "on" or "OFF" yield an
            // empty port segment that is passed to buildUrl.
            String proxy_port = proxyState.equals("ON") ? ":8080" : "";
                    
            String body = requestVo.toString();  
            String requestUrl = ApiClient.buildUrl(deviceId, SignInManager.getCurrentGroupId(), proxy_port,
                    "/api/pCloud/device/player/metaInfo");
            
            log.info("URL : " + requestUrl);
            
            // Each request uses a new ApiClient, and the finally block shuts it down, so no
            // connection pool is shared between calls.
            httpClient = new ApiClient();
            HttpPost httpPost = new HttpPost(requestUrl);
            // This constructor encodes the body in UTF-8 and labels it with a JSON content type
            // that carries the charset.
            StringEntity stringEntity = new StringEntity(body, "application/json", "UTF-8");
            HttpEntity entity = stringEntity;
            httpPost.setEntity(entity);
            
            // The entity is read back only so its content type can be logged; the request itself
            // is unchanged.
            entity = httpPost.getEntity();
            log.debug("metaInfo() ContentType : " + entity.getContentType().toString());

            HttpResponse response = httpClient.execute(httpPost);
            
            HttpEntity resEntity = response.getEntity();
            // UTF-8 is the fallback charset, used only when the response does not declare one.
            String ret = EntityUtils.toString(resEntity, "UTF-8");
            log.debug(ret);
                        
            log.info("call /device/player/metaInfo (end)");
            // A body that is not a JSON object, such as an empty string or an array, throws here,
            // and the catch then rethrows it.
            result = new JSONObject(ret);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends, so result needs no assignment on it.
            throw sneakyThrow(e);
        } finally {
            try {
                // Shutdown releases the connections of this one-off client.
                if (httpClient != null) httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // If shutdown fails, the caller gets an empty JSONObject instead of the parsed
                // reply. By Java's rules, a return inside finally also discards any exception
                // being rethrown from the catch.
                return new JSONObject();
            }
        }
        
        return result;
    }
    
    /**
     * Posts requestVo to the bookmark endpoint on deviceId and writes the returned bookmarks back
     * into itemList by position. Unlike requestMetaInfo, the group id is taken from the argument.
     * An empty reply, a reply without "bookmarks" or a count mismatch leaves the items unchanged.
     */
    public static void postBookmarks(ArrayList<DidlItem> itemList, JSONObject requestVo, String deviceId, String proxyState, String currentGroupId) {
        log.info( "call POST /media/video/clips/bookmark (start)");
        
        HttpClient httpClient = null;
        
        try {
            // A missing proxyState defaults to "ON", and only the exact string "ON" adds :8080,
            // the same rule requestMetaInfo applies.
            if (proxyState == null || proxyState.isEmpty()) {
                proxyState = "ON";
            }
            
            String proxy_port = proxyState.equals("ON") ? ":8080" : "";
                    
            String body = requestVo.toString();  
            String requestUrl = ApiClient.buildUrl(deviceId, currentGroupId, proxy_port,
                    "/api/pCloud/device/media/video/clips/bookmark");
            
            log.info("URL : " + requestUrl);
            
            httpClient = new ApiClient();
            HttpPost httpPost = new HttpPost(requestUrl);
            StringEntity stringEntity = new StringEntity(body, "application/json", "UTF-8");
            HttpEntity entity = stringEntity;
            httpPost.setEntity(entity);		            
            
            entity = httpPost.getEntity();
            log.debug("ContentType : " + entity.getContentType().toString());

            HttpResponse response = httpClient.execute(httpPost);
            
            HttpEntity resEntity = response.getEntity();
            String result = EntityUtils.toString(resEntity, "UTF-8");
            log.debug(result);
            
            log.info( "call POST /media/video/clips/bookmark (end)");
            
            // An empty reply is logged and the method returns normally, so callers cannot tell it
            // apart from success by anything other than unchanged bookmarks.
            if (result == null || result.isEmpty()) {
            	log.error( "POST /media/video/clips/bookmark Result is Empty");
            	return;
            }	            
            
            JSONObject json = new JSONObject(result);	
            if (json.has("bookmarks")) {
                JSONArray bookmarkInfoList = json.getJSONArray("bookmarks");
                // Entries are matched to items by index only. For example, with 3 items and 3
                // entries, item 1 gets bookmarks[1].bookmark; with 3 items and 2 entries, nothing
                // is updated and nothing is logged.
                if (bookmarkInfoList.length() == itemList.size()) {
                			
                    for(int i = 0; i < bookmarkInfoList.length(); i++) {
            			JSONObject bookmarkInfo = bookmarkInfoList.getJSONObject(i);
            			// A missing or non-numeric "bookmark" throws mid-loop and is rethrown, so
            			// the items before it keep their new values: a failure at i = 2 leaves
            			// items 0 and 1 updated.
            			long bk = bookmarkInfo.getLong("bookmark");
            			itemList.get(i).setBookmark(bk);
            		}		
                }	            			
            } else {
            	log.info( "Fail to Get BookmarkInfo");
            }			
            
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw sneakyThrow(e);
        } finally {
            try {
                // Unlike requestMetaInfo, a shutdown failure here is only logged, so any exception
                // rethrown from the catch still reaches the caller.
                if (httpClient != null) httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Refreshes each item's bookmark from a DMS found by its decoded device name. Each item's
     * location is queried for its metadata, one query per item. Any Throwable, including Errors,
     * is rethrown unchanged.
     */
    public static void syncBookmarks(ArrayList<DidlItem> playList, String deviceName) {
        try {
            // The name arrives URL-encoded; for example, "Living%20Room" and "Living+Room" both
            // decode to "Living Room" before the lookup.
            deviceName = URLDecoder.decode(deviceName, "UTF-8"); 
            PropertyFilter dmsDevice = relayManager.findDms(deviceName);
            for (DidlItem playItem : playList) {
                String resId = playItem.getLocation();		            	                
                // The item's location is used as the object id for a metadata browse with the "*"
                // filter and an empty sort string.
                QueryResult queryResult = QueryExecutor.execute(dmsDevice, resId, BrowseFlag.BrowseMetadata, "*", 0, 0, "");

                // The bookmark is copied only when exactly one row comes back; zero or several
                // rows leave the item as it was. The row is cast to MediaObject, so a row of
                // another type throws.
                if (queryResult.getRows().size() == 1) {
                    playItem.setBookmark(((MediaObject) queryResult.getRows().get(0)).getBookmark());
                }
            }	            	            	            
        } catch (Throwable e) {
        	throw sneakyThrow(e);
        }	
    }

    @lombok.SneakyThrows
    public static JSONObject buildItemListJson(String deviceType, String view, JSONObject optJsonObject) {
        SharePlayLibraryManager library = SharePlayLibraryManager.getInstance(deviceType);
        // Both the library instance and its contents are selected by the arguments: deviceType
        // picks the SharePlayLibraryManager, and view with optJsonObject filters the list.
        ArrayList<MediaItem> itemList = library.getContentList(view, optJsonObject);
        JSONObject result = null;
        if (itemList != null && itemList.size() > 0) {
        	result = new JSONObject();
            JSONArray itemListArray = new JSONArray();

            for(MediaItem item : itemList) {
                JSONObject jSONItem = new JSONObject();
                jSONItem.put("mime_type", ((DidlItem)item).getMimeType());
                jSONItem.put("title", ((DidlItem)item).getTitle4());
                jSONItem.put("duration", ((DidlItem)item).getDurationSeconds());
                jSONItem.put("size", ((DidlItem)item).getSize2());
                jSONItem.put("artist", ((DidlItem)item).getPerformer());
                jSONItem.put("composer", ((DidlItem)item).getComposer());
                jSONItem.put("album", ((DidlItem)item).getAlbum());
                jSONItem.put("year", ((DidlItem)item).getRecordedTime());
                // The "thumbnail" key is filled from the item's subtitle field; parseDmrItems
                // reads the same key back into setSubtitle.
                jSONItem.put("thumbnail", ((DidlItem)item).getSubtitle());
                jSONItem.put("contentUrl", ((DidlItem)item).getContentUrl());
                DidlItem info = (DidlItem)item;
                // captionInfo is added only when the caption type is non-empty, and that type must
                // be non-null or this line throws.
                if (!info.getCaptionType().isEmpty()) {
                	JSONObject captionInfo = new JSONObject();
                	captionInfo.put("captionURL", info.getCaptionUrl());
                	captionInfo.put("captionType", info.getCaptionType());
                	// Only the "sub" caption type, matched in any case, gets the extra
                	// captionSubIdxURL entry.
                	if (info.getCaptionType().equalsIgnoreCase("sub")) {
                		captionInfo.put("captionSubIdxURL", info.getCaptionIdxUrl());
                	}
                	jSONItem.put("captionInfo", captionInfo);
                }

                itemListArray.put(jSONItem);
            }

            result.put("itemList", itemListArray);
        }

        return result;
    }
    
    /**
     * Posts requestVo to one of three media itemList endpoints on the device named in its "device"
     * field and returns the parsed reply. The port is always :8080 here, with no proxy switch.
     * Missing keys, a null itemType and network errors are all rethrown unchecked.
     */
    public static JSONObject requestItemList(JSONObject requestVo, String itemType) {
    	log.info("call /device/player/itemList (start)");
        
        HttpClient httpClient = null;
        JSONObject result;
        
        try {
            // getString throws if "device" is absent, which aborts the call through the catch.
            String recevieDeviceID = requestVo.getString("device");

            String items = requestVo.getJSONObject("items").getString("view");
            // The view is upper-cased for the itemType == "" branch only; itemType itself is
            // compared exactly as given.
            items = items.toUpperCase();

            String apiAddress = "";
            // An empty itemType chooses the endpoint from the view. For example, view "clip"
            // becomes "CLIP" and selects /video/clips/itemList, while "folder" or any other view
            // falls through to /music/songs/itemList.
            if (itemType.equals("")) {
                if (items.equals("IMAGE")) {
                    apiAddress = "/photo/images/itemList";
                } else if (items.equals("CLIP")) {
                    apiAddress = "/video/clips/itemList";
                } else if (items.equals("SONG")) {
                    apiAddress = "/music/songs/itemList";
                } else {
                    apiAddress = "/music/songs/itemList";
                }
            } else if (itemType.equals("IMAGE")) {
                apiAddress = "/photo/images/itemList";
            } else if (itemType.equals("CLIP")) {
                apiAddress = "/video/clips/itemList";
            } else if (itemType.equals("SONG")) {
                apiAddress = "/music/songs/itemList";
            } else {
                apiAddress = "/music/songs/itemList";
            }
            
            // This rewrites the caller's own requestVo in place: the view becomes "FOLDER" and the
            // flag is removed. Because it runs after the endpoint was chosen, the endpoint still
            // follows the original view.
            if(requestVo.getJSONObject("items").has("isFolderView")){
            	JSONObject getItem = requestVo.getJSONObject("items");
            	getItem.remove("view");
            	getItem.put("view", "FOLDER");
            	getItem.remove("isFolderView");
            }

            String requestUrl = ApiClient.buildUrl(recevieDeviceID, SignInManager.getCurrentGroupId(), ":8080",
                    "/api/pCloud/device/media" + apiAddress);
            
            log.info("URL : " + requestUrl);
            
            httpClient = new ApiClient();
            HttpPost httpPost = new HttpPost(requestUrl);
            // The body is the whole, possibly rewritten, requestVo, including its "device" field.
            StringEntity stringEntity = new StringEntity(requestVo.toString(), "application/json", "UTF-8");
            HttpEntity entity = stringEntity;
            httpPost.setEntity(entity);		            
            
            entity = httpPost.getEntity();
            log.debug("ContentType : " + entity.getContentType().toString());

            HttpResponse response = httpClient.execute(httpPost);
            
            HttpEntity resEntity = response.getEntity();
            String ret = EntityUtils.toString(resEntity, "UTF-8");
            
            log.info("call /device/player/itemList (end)");
            result = new JSONObject(ret);
           
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw sneakyThrow(e);
        } finally {
            try {
                if (httpClient != null) httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // As in requestMetaInfo, a failed shutdown replaces both the parsed reply and any
                // rethrown exception with an empty JSONObject.
                return new JSONObject();      
            }
        }
        
        return result;
    }
	
    /**
     * Serializes a playlist for a metadata reply. Numeric fields become decimal strings here,
     * whereas toPlayItemsJson stores them as numbers. Any exception discards the items already
     * converted and returns an empty array.
     */
    public static JSONArray toPlayListJson(ArrayList<DidlItem> playList) {
        try {
            log.debug("playListMetaInfo Call");

            JSONArray playListJson = new JSONArray();

            for(int i = 0; i < playList.size(); ++i) {
                DidlItem item = (DidlItem)playList.get(i);
                JSONObject jSONItem = new JSONObject();
                jSONItem.put("id", item.getLocation());
                jSONItem.put("title", item.getTitle4());
                jSONItem.put("fileName", item.getFullFileName());
                jSONItem.put("genre", item.getGenre());
                jSONItem.put("album", item.getAlbum());
                jSONItem.put("artist", item.getPerformer());
                jSONItem.put("track", item.getTrackPosition());
                jSONItem.put("composer", item.getComposer());
                jSONItem.put("indexLetter", item.getSortTitle());
                // The durations, sizes and dates below are turned into strings with Long.toString,
                // so a duration of 95 is sent as "95".
                jSONItem.put("duration", Long.toString(item.getDurationSeconds()));
                jSONItem.put("size", Long.toString(item.getSize2()));
                jSONItem.put("mime", item.getMimeType());
                jSONItem.put("thumbNail", item.getSubtitle());
                jSONItem.put("uri", item.getContentUrl());
                jSONItem.put("modifiedDate", Long.toString(item.getModifiedDate()));
                jSONItem.put("createdDate", Long.toString(item.getCreatedDate()));
                // The recorded date goes through DateFormatter.toEpochMillis before it is turned
                // into a string.
                jSONItem.put("recordedDate", Long.toString(DateFormatter.toEpochMillis(item.getRecordedDate())));
                jSONItem.put("year", item.getRecordedTime());
                // The folder name is sent as unpadded URL-safe Base64 of its UTF-8 bytes; for
                // example, "ab" becomes "YWI". getFolderName must not return null here, or the
                // whole conversion fails.
                jSONItem.put("folderName", Base64.encodeBase64URLSafeString(item.getFolderName().getBytes("UTF-8")));
                jSONItem.put("bookmark", item.getBookmark());
                // Only image items carry width, height and an "orientation" value, and that value
                // is taken from getChildCount.
                if (item.getType() == MediaType.Image) {
                    jSONItem.put("width", item.getWidth());
                    jSONItem.put("height", item.getHeight());
                    jSONItem.put("orientation", item.getChildCount());
                }
                playListJson.put(jSONItem);
            }

            return playListJson;
        } catch (Exception e) {
        	// The error is logged, and the return after the try then hands back a new empty array.
        	log.error(e.getMessage(), e);
        }

        return new JSONArray();
    }

    /**
     * Serializes a Playlist's items with numeric fields kept as numbers. For non-audio items, the
     * display title gets the file extension appended when it is missing. Any exception, including
     * a non-DidlItem entry, yields an empty array.
     */
    public static JSONArray toPlayItemsJson(Playlist playlist) {
        JSONArray playItemsJson = new JSONArray();

        try {
            ArrayList<MediaItem> items = playlist.getItems();

            for (MediaItem mediaItem : items) {
                DidlItem item = (DidlItem) mediaItem;
                JSONObject jitem = new JSONObject();
                jitem.put("id", item.getLocation());
                if (item.getType() != MediaType.Audio) {
                	// Only the title is lower-cased before the check. For example, with extension
                	// "jpg", "Beach" becomes "Beach.jpg" and "Beach.JPG" is kept as is; an
                	// extension stored in upper case never matches, so it is always appended.
                	if ( item.getTitle4().toLowerCase().endsWith( item.getFileExtension() ) ) {
                		jitem.put("title", item.getTitle4());
                	} else {
                		jitem.put("title", String.format("%s.%s", item.getTitle4(), item.getFileExtension()));
                	}
                } else {
                    jitem.put("title", item.getTitle4());
                }
                
                // fileName is always rebuilt as name.extension, whatever the title holds.
                jitem.put("fileName", String.format("%s.%s", item.getFileName(), item.getFileExtension()));
                jitem.put("genre", item.getGenre());
                jitem.put("album", item.getAlbum());
                jitem.put("artist", item.getPerformer());
                jitem.put("indexLetter", item.getSortTitle());
                jitem.put("duration", item.getDurationSeconds());
                jitem.put("size", item.getSize2());
                jitem.put("mime", item.getMimeType());
                // The same MIME value is written under both "mime" and "mimeType", so readers
                // using either key see it.
                jitem.put("mimeType", item.getMimeType());
                jitem.put("uri", item.getContentUrl());
                jitem.put("modifiedDate", item.getModifiedDate());
                jitem.put("createdDate", item.getCreatedDate());
                jitem.put("recordedDate", DateFormatter.toEpochMillis(item.getRecordedDate()));
                jitem.put("track", item.getTrackPosition());
                jitem.put("composer", item.getComposer());
                jitem.put("year", item.getRecordedTime());
                jitem.put("folderName", Base64.encodeBase64URLSafeString(item.getFolderName().getBytes("UTF-8")));
                // A thumbnail is exposed only for items whose isReady() is true; the rest get an
                // empty string.
                if (item.isReady()) {
                    jitem.put("thumbNail", item.getSubtitle());
                } else {
                    jitem.put("thumbNail", "");
                }
                playItemsJson.put(jitem);
            }

            return playItemsJson;
        } catch (Exception e) {
        	log.error(e.getMessage(), e);
        }

        return new JSONArray();
    }
    
    /**
     * Builds DidlItems from forwardItems.items for the peer deviceName. Each item's URL is either
     * the peer's direct address or the local forwarding endpoint. Any exception, such as a missing
     * "mime" or "uri" key or a non-numeric bookmark, discards all items and returns an empty list.
     */
    public static ArrayList<DidlItem> parseForwardItems( JSONObject forwardItems, String deviceName ) {
        ArrayList<DidlItem> itemList = new ArrayList();

        try {
            // A null or empty address leaves addressPrefix empty, which skips the probe and keeps
            // every URL on the forwarding endpoint.
            String localIpAddress = addressResolver.resolveAddress(deviceName);
            String addressPrefix = "";
            if (localIpAddress != null && !localIpAddress.isEmpty()) {
                addressPrefix = String.format("http://%s:%s", localIpAddress, 16720);
            }

            boolean localNetwork = false;
            // This is the default prefix; it is replaced only when the direct-address probe below
            // succeeds.
            String urlPrefix = "http://localhost:16716/api/pCloud/forward/" + deviceName;
            JSONArray itemsJson = (JSONArray)forwardItems.getJSONArray("items");

            for(int i = 0; i < itemsJson.length(); ++i) {
                DidlItem item = new DidlItem();
                JSONObject itemInfo = itemsJson.getJSONObject(i);
                item.setTitle2(getStringOrEmpty(itemInfo, "title"));
                String mimeType;
                // getString throws when "mime" is missing, which ends the parse with an empty
                // list. The substring checks ignore case, and a type matching none of them leaves
                // the item's type unset.
                if ((mimeType = itemInfo.getString("mime")) != null) {
                    if (mimeType.toLowerCase().contains("image/")) {
                        item.setType(MediaType.Image);
                    } else if (mimeType.toLowerCase().contains("audio/")) {
                        item.setType(MediaType.Audio);
                        item.setGenre(getStringOrEmpty(itemInfo, "genre"));
                        item.setAlbum(getStringOrEmpty(itemInfo, "album"));
                        item.setPerformer(getStringOrEmpty(itemInfo, "artist"));
                        // Audio items with an empty "title" take "songTitle" instead.
                        if (item.getTitle4().isEmpty()) {
                            item.setTitle2(getStringOrEmpty(itemInfo, "songTitle"));
                        }
                    } else if (mimeType.toLowerCase().contains("video/")) {
                        item.setType(MediaType.Video);
                    }
                }

                item.markResolved(false);
                // The check sits inside the loop, so "DMS" always yields an empty list: an empty
                // input never reaches it, and any input with items returns here on the first one.
                if (deviceName.equals("DMS")) {
                	log.error("Something wrong!!! - never should be here to play DMS contents");
                    return new ArrayList();
                }

                // Probe the local address once; if it answers, all items are streamed from it
                if (!addressPrefix.isEmpty() && !localNetwork) {
                    // The flag is set before probing, so a failed first probe is not repeated. For
                    // example, if the first item's URL does not answer 200 within the timeout, all
                    // items in this call use the localhost:16716 forward prefix.
                    localNetwork = true;
                    String url = addressPrefix + "/" + itemInfo.getString("uri");
                    if (isUrlReachable(url, 1000)) {
                        urlPrefix = addressPrefix;
                    }
                }
                // The same "uri" value is appended to whichever prefix won, joined with a slash.
                item.setContentUrl(urlPrefix + "/" + itemInfo.getString("uri"));
                
                if (itemInfo.has("id")) {
                    item.setLocation(itemInfo.getString("id"));
                }
                if (itemInfo.has("bookmark")) {
                    // The bookmark is read as a string and parsed as a long, so "1500" and 1500
                    // both work, but a value such as "1.5" throws and empties the result.
                    String bookmark = itemInfo.optString("bookmark");
                    if (bookmark != null) {
                        item.setBookmark(Long.parseLong(bookmark));
                    }
                }
                // The peer id is recorded as the device name, which writeAsxPlaylist later
                // resolves to an address for caption URLs.
                item.setPeerId(deviceName);
                itemList.add(item);
                log.debug(itemInfo.toString());
            }

        } catch (Exception e) {
        	log.error(e.getMessage(), e);
            return new ArrayList();
        }

        return itemList;
    }
    
    /**
     * Turns request items into a flat playlist. When targetDeviceId is this device and deviceType
     * is "LOCAL", each id is looked up in the local library and containers are expanded into their
     * songs or items. Otherwise an item is built from the JSON fields, with a stream URL chosen
     * per item. Any failure, including an unknown id or an unsupported type, returns an empty
     * list.
     */
    public static ArrayList<DidlItem> resolvePlayList(MediaType playObjectType, String targetDeviceId, JSONArray requestItems, String deviceType, String targetUserId) {
        ArrayList<DidlItem> playList = new ArrayList();

        try {
            // The address is resolved from deviceType, not from targetDeviceId, and only the
            // remote non-DMS branch below uses it.
            String localIpAddress = addressResolver.resolveAddress(deviceType);

            for (int index = 0; index < requestItems.length(); ++index) {
                JSONObject playItemInfo = requestItems.getJSONObject(index);
                // The condition depends only on the arguments and the current device id, so in
                // practice every item of one call takes the same branch.
                if (SignInManager.getCurrentDeviceId().equals(targetDeviceId) && deviceType.equals("LOCAL")) {
                    SharePlayLibraryManager manager = SharePlayLibraryManager.getInstance(targetUserId);
                    MediaItem selectedItem = manager.getItemByType(playObjectType, targetDeviceId, playItemInfo.getString("id"));
                    // One unknown id aborts the whole playlist: the exception reaches the outer
                    // catch, and an empty list is returned.
                    if (selectedItem == null) {
                        throw new Exception("localPlayList() - item is null");
                    }
                    // Single media objects are added as they are, while container types are
                    // expanded in place. For example, an album id holding 10 songs adds 10 entries
                    // at this position of the playlist.
                    switch (selectedItem.getType()) {
                        case Image:
                        case Audio:
                        case Video:
                        case Document:
                            playList.add((DidlItem) selectedItem);
                            break;
                        case Album:
                            for (MediaItem subItem : (ArrayList<MediaItem>) ((Album) selectedItem)
                                    .listSongs(null, false, null, null, Integer.MAX_VALUE, false, null, false)) {
                                playList.add((DidlItem) subItem);
                            }
                            break;
                        case Artist:
                            for (MediaItem subItem : (ArrayList<MediaItem>) ((Artist) selectedItem)
                                    .listSongs(null, false, null, null, Integer.MAX_VALUE, false, null, false)) {
                                playList.add((DidlItem) subItem);
                            }
                            break;
                        // Genre objects are read through Album2.loadSongs rather than listSongs;
                        // the same arguments are passed.
                        case Genre:
                            for (MediaItem subItem : (ArrayList<MediaItem>) ((Album2) selectedItem)
                                    .loadSongs(null, false, null, null, Integer.MAX_VALUE, false, null, false)) {
                                playList.add((DidlItem) subItem);
                            }
                            break;
                        // All four folder kinds are expanded through Folder.listItems. Each entry
                        // is cast to DidlItem, so a non-DidlItem child throws and empties the
                        // result.
                        case FolderImage:
                        case FolderAudio:
                        case FolderVideo:
                        case FolderDocument:
                            for (MediaItem subItem : (List<MediaItem>) ((Folder) selectedItem)
                                    .listItems(null, false, null, null, Integer.MAX_VALUE, false, null, false)) {
                                playList.add((DidlItem) subItem);
                            }
                            break;
                        // Any other type, for example a playlist object, throws, and the caller
                        // receives an empty list.
                        default:
                            throw new Exception("Invalid ObjectType:" + selectedItem.getType());
                    }
                } else {
                	DidlItem item = new DidlItem();
                	item.setTitle2(getStringOrEmpty(playItemInfo, "title"));
                    String mimeType;
                    // The keys differ from parseForwardItems: the MIME type is read from
                    // "mimeType" and the album from "albumTitle". A missing "mimeType" throws and
                    // empties the result.
                    if ((mimeType = playItemInfo.getString("mimeType")) != null) {
                        if (mimeType.toLowerCase().contains("image/")) {
                            item.setType(MediaType.Image);
                        } else if (mimeType.toLowerCase().contains("audio/")) {
                            item.setType(MediaType.Audio);
                            item.setGenre(getStringOrEmpty(playItemInfo, "genre"));
                            item.setAlbum(getStringOrEmpty(playItemInfo, "albumTitle"));
                            item.setPerformer(getStringOrEmpty(playItemInfo, "artist"));
                            if (item.getTitle4().isEmpty()) {
                                item.setTitle2(getStringOrEmpty(playItemInfo, "songTitle"));
                            }
                        } else if (mimeType.toLowerCase().contains("video/")) {
                            item.setType(MediaType.Video);
                        }
                    }

                    item.markResolved(false);
                    String url = "";
                    // For DMS sources, the "uri" value is used as the full content URL, with no
                    // probe and no prefix.
                    if (deviceType.equals("DMS")) {
                        item.setContentUrl(playItemInfo.getString("uri"));
                    } else {
                        // Unlike parseForwardItems, the probe runs for every item, so a playlist
                        // of 20 items with an unreachable address can wait on 20 separate probes.
                        boolean localNetwork = false;
                        if (localIpAddress != null && !localIpAddress.isEmpty()) {
                            url = String.format("http://%s:%s", localIpAddress, 16720) + "/" + playItemInfo.getString("uri");
                            localNetwork = isUrlReachable(url, 1000);
                        }

                        if (!localNetwork) {
                            // The fallback forwards through the local service, using deviceType as
                            // the peer path segment.
                            url = "http://localhost:16716/api/pCloud/forward/" + deviceType + "/" + playItemInfo.getString("uri");
                        }

                        item.setContentUrl(url);
                    }

                    if (playItemInfo.has("id")) {
                    	item.setLocation(playItemInfo.getString("id"));
                    }

                    // The bookmark is parsed as a long from its string form; a value that is not a
                    // whole number throws and empties the result.
                    if (playItemInfo.has("bookmark")) {
                        String bookmark = playItemInfo.optString("bookmark");
                        if (bookmark != null) {
                            item.setBookmark(Long.parseLong(bookmark));
                        }
                    }

                    // Caption data is copied as given, without prefixing, unlike parseDmrItems,
                    // which rewrites caption URLs against its chosen prefix.
                    if (playItemInfo.has("captionInfo")) {
                    	JSONObject captionInfo = playItemInfo.getJSONObject("captionInfo");
                        item.setCaptionUrl(getStringOrEmpty(captionInfo, "captionURL"));
                        item.setCaptionType(getStringOrEmpty(captionInfo, "captionType"));
                    }

                    // The peer id is set to the target device, not to deviceType.
                    item.setPeerId(targetDeviceId);
                    playList.add(item);									
                }
               
                log.debug(playItemInfo.toString());
            }

            return playList;
        } catch (Exception e) {
        	// The error is logged, and the return after the try then hands back a new empty list,
        	// discarding any items gathered so far.
        	log.error(e.getMessage(), e);
        }

        return new ArrayList();
    }
    
    /**
     * Parses a renderer item list (jsonObject.itemList) into DidlItems for deviceId. Every
     * content, thumbnail and caption URL gets the same prefix, and when relayDMSID is set each one
     * also gets a relay query parameter. Only the first item's content path is probed, and a
     * successful probe also records the state in relayManager. Errors inside the loop return an
     * empty list, but the address lookup above the try is not covered by it.
     */
    public static ArrayList<DidlItem> parseDmrItems(JSONObject jsonObject, String deviceId, String relayDMSID) {
        ArrayList<DidlItem> itemList = new ArrayList();
        String localIpAddress = addressResolver.resolveAddress(deviceId);
        String addressPrefix = "";
        if (localIpAddress != null && !localIpAddress.isEmpty()) {
            addressPrefix = String.format("http://%s:%s", localIpAddress, 16720);
        }
        
        // This is the default prefix; it is replaced only when the first probe succeeds.
        String urlPrefix = "http://localhost:16716/api/pCloud/forward/" + deviceId;
        boolean localNetwork = false;
        
        try {
            log.debug(jsonObject.toString());
            JSONArray itemListJson = (JSONArray)jsonObject.getJSONArray("itemList");

            for(int i = 0; i < itemListJson.length(); ++i) {
                DidlItem item = new DidlItem();
                item.setPeerId(deviceId);
                JSONObject itemJson = (JSONObject)itemListJson.get(i);
                
                // Probe the local address once; if it answers, all items are streamed from it
                if (!addressPrefix.isEmpty() && !localNetwork) {
                    // Setting the flag first limits the probe to the first item, whether or not it
                    // succeeds.
                    localNetwork = true;
                    String url = addressPrefix + getRelativePath(itemJson, "contentUrl");
                    if (isUrlReachable(url, 1000)) {
                    	 urlPrefix = addressPrefix;
                    	 // The state is recorded with this machine's address as reported by
                    	 // getLocalHost, and it stays set even if a later item fails and the
                    	 // method returns an empty list.
                    	 relayManager.setState( true, Inet4Address.getLocalHost().getHostAddress(), deviceId);
                    }                    
                }                

                // getRelativePath guarantees a leading slash, so "media/1.mp4" becomes
                // "<prefix>/media/1.mp4". A missing contentUrl leaves just the prefix.
                String streamUrl = urlPrefix + getRelativePath(itemJson, "contentUrl");
                if (relayDMSID != null && !relayDMSID.isEmpty()) {
                    // The separator depends on whether a query string already exists. For example,
                    // ".../a.mp4?x=1" becomes ".../a.mp4?x=1&relay=R", and ".../a.mp4" becomes
                    // ".../a.mp4?relay=R". A "?" at index 0 is not counted.
                    if (streamUrl.indexOf("?") > 0) {
                        streamUrl = streamUrl.concat("&relay=" + relayDMSID);
                    } else {
                        streamUrl = streamUrl.concat("?relay=" + relayDMSID);
                    }                    
                }
                
                log.info("DMR 재생 컨텐츠 URL: " + streamUrl);
                item.setContentUrl(streamUrl);
                String objectId;
                // Without an "id", the location falls back to the unpadded URL-safe Base64 of the
                // final stream URL, so the same URL always yields the same location.
                if ((objectId = getStringOrEmpty(itemJson, "id")) != null && !objectId.isEmpty()) {
                    item.setLocation(objectId);
                } else {
                    item.setLocation(Base64.encodeBase64URLSafeString(streamUrl.getBytes("UTF-8")));
                }
                // The raw thumbnail value is kept as the subtitle, while the prefixed and
                // relay-tagged URL goes into description2.
                item.setSubtitle(getStringOrEmpty(itemJson, "thumbnail"));
                if (itemJson.has("thumbnail")) {
                    String thumbnail = urlPrefix + getRelativePath(itemJson, "thumbnail");
                    if (relayDMSID != null && !relayDMSID.isEmpty()) {
                        if (thumbnail.indexOf("?") > 0) {
                            thumbnail = thumbnail.concat("&relay=" + relayDMSID);
                        } else {
                            thumbnail = thumbnail.concat("?relay=" + relayDMSID);
                        }                        
                    }
                    item.setDescription2(thumbnail);
                }
                // "mimeType" is preferred, and "mime_type" is the key buildItemListJson writes.
                if (itemJson.has("mimeType")) {
                    item.setMimeType(getStringOrEmpty(itemJson, "mimeType"));
                } else {
                    item.setMimeType(getStringOrEmpty(itemJson, "mime_type"));
                }
                item.setTitle2(getStringOrEmpty(itemJson, "title"));
                item.setGenre(getStringOrEmpty(itemJson, "genre"));
                item.setAlbum(getStringOrEmpty(itemJson, "album"));
                item.setPerformer(getStringOrEmpty(itemJson, "artist"));
                item.setDuration(getStringOrEmpty(itemJson, "duration"));
                item.setSize(getStringOrEmpty(itemJson, "size"));
                item.setCreatedDate(getLongOrZero(itemJson, "createdDate"));
                if (itemJson.has("recordedDate")) {
                    // The recorded date is passed through DateFormatter.normalizeRecordedDate
                    // before it is stored.
                    item.setRecordedDate(DateFormatter.normalizeRecordedDate(getStringOrEmpty(itemJson, "recordedDate")));
                }
                if (itemJson.has("year")) {
                    item.setRecordedTime(getStringOrEmpty(itemJson, "year"));
                }
                item.setTrackPosition(getStringOrEmpty(itemJson, "track"));
                item.setComposer(getStringOrEmpty(itemJson, "composer"));
                item.setFolderName(getStringOrEmpty(itemJson, "folderName"));
                if (itemJson.has("captionInfo")) {
                    JSONObject captionInfo = itemJson.getJSONObject("captionInfo");
                    // The caption URL gets the same prefix and relay treatment as the content URL.
                    String captionUrl = urlPrefix + getRelativePath(captionInfo, "captionURL");
                    if (relayDMSID != null && !relayDMSID.isEmpty()) {
                        if (captionUrl.indexOf("?") > 0) {
                            captionUrl = captionUrl.concat("&relay=" + relayDMSID);
                        } else {
                            captionUrl = captionUrl.concat("?relay=" + relayDMSID);
                        }                        
                    }

                    log.info("DMR 재생 자막 URL: " + captionUrl);
                    item.setCaptionUrl(captionUrl);
                    item.setCaptionType(getStringOrEmpty(captionInfo, "captionType"));
                }

                if (itemJson.has("bookmark")) {
                    // Unlike the other parsers, the bookmark is read with getLong here, so a value
                    // that getLong rejects empties the result.
                    item.setBookmark(itemJson.getLong("bookmark"));
                }

                // The type is derived last, from the stored MIME type, and the substrings here
                // carry no slash: a type such as "image/png" becomes Image, while one matching
                // none of them stays unset.
                if (item.getMimeType() != null) {
                    if (item.getMimeType().toLowerCase().contains("image")) {
                        item.setType(MediaType.Image);
                    } else if (item.getMimeType().toLowerCase().contains("audio")) {
                        item.setType(MediaType.Audio);
                    } else if (item.getMimeType().toLowerCase().contains("video")) {
                        item.setType(MediaType.Video);
                    }
                }

                itemList.add(item);
            }

        } catch (Exception e) {
        	log.error(e.getMessage(), e);
            // The exception is logged, and the items parsed before it are dropped.
            return new ArrayList();
        }
        
        return itemList;
    }
    
    /**
     * Lets the parsers read optional text fields: it returns "" for a missing key and also for any
     * JSONException, which it logs.
     */
    private static String getStringOrEmpty(JSONObject jsonObject, String name) {
        try {
            if (!jsonObject.has(name)) {
                return "";
            } else {
                return (String)jsonObject.getString(name);
            }
        } catch (JSONException e) {
        	log.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Reads a path-like field and ensures it starts with "/", so it can be appended directly to a
     * scheme-host-port prefix.
     */
    private static String getRelativePath(JSONObject jsonObject, String name) {
        try {
            if (!jsonObject.has(name)) {
                return "";
            } else {
                String path = jsonObject.getString(name);
                // Paths that already start with a slash are left as they are, so "/a.mp4" stays
                // "/a.mp4" and is not doubled.
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
                return path;
            }
        } catch (JSONException e) {
        	log.error(e.getMessage(), e);
            return "";
        }
    }
    
    /**
     * Returns 0 for a missing key and for any value that getLong rejects; the key name is included
     * in the log entry.
     */
    private static long getLongOrZero(JSONObject jsonObject, String name) {
        try {
            if (!jsonObject.has(name)) {
                return 0L;
            } else {
                return jsonObject.getLong(name);
            }
        } catch (JSONException e) {
        	log.error(name + ":" + e.getMessage(), e);
            return 0L;
        }
    }

    /**
     * Probes a URL with a HEAD request and reports true only for status 200; other statuses such
     * as 404 or 206 count as unreachable. Every exception, including a malformed URL, a timeout or
     * a refused connection, yields false.
     */
    private static boolean isUrlReachable(String stringUrl, int timeout) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(stringUrl);
            connection = (HttpURLConnection) url.openConnection();
            // The connect and read timeouts apply separately, so with 1000 a probe can wait about
            // one second to connect and another second for the reply.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // HEAD asks only for the headers, so the probe does not download the media body.
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();
            return responseCode == 200;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (MalformedURLException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            // The connection is always disconnected, on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }

        }
    }

    // Escapes a value for use inside an AppleScript string literal
    private static String escapeAppleScript(String value) {
        // A null value passes through unchanged, and String.format then prints it as the text
        // null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes are not doubled
        // again. For example, a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Writes an AppleScript file for the playlist. A first item of type Video selects a script
     * that opens each entry in a player and steps through them, while any other type selects a
     * script that builds and plays an application playlist. Returns false on any exception,
     * including an empty playList, where get(0) throws.
     */
    private static boolean writeAppleScriptFile(ArrayList<DidlItem> playList, String strPlayImpactFilePath) {
        log.debug("applescript Call");
        File playImpactFile = new File(strPlayImpactFilePath);
        PrintWriter playImpactPrintWriter = null;

        try {
            // The file is written in UTF-8 and created or overwritten at the given path.
            playImpactPrintWriter = new PrintWriter(new FileWriterWithEncoding(playImpactFile, "UTF-8"));
            // The whole file follows the first item's type; later items of other types are written
            // with the same script kind.
            String contentType = ((DidlItem)playList.get(0)).getType().toString();
            DidlItem item;
            int i;
            if (contentType.equals("Video")) {
                item = null;
                int playListSize = playList.size();
                playImpactPrintWriter.print("property addrList : {");

                for(i = 0; i < playListSize; ++i) {
                    item = (DidlItem)playList.get(i);
                    if (i > 0) {
                        playImpactPrintWriter.print(", ");
                    }

                    // Unresolved items are referenced by file path: the leading slash is dropped
                    // and slashes become colons, so "/Movies/a.mov" is written as "Movies:a.mov".
                    // Resolved items are written by URL.
                    if (item.isUnresolved()) {
                        String filePath = item.getFilePath();
                        if (filePath.startsWith("/")) {
                            filePath = filePath.substring(1);
                        }

                        filePath = String.format("\"%s\"", new Object[]{escapeAppleScript(filePath.replace("/", ":"))});
                        playImpactPrintWriter.print(filePath);
                    } else {
                        playImpactPrintWriter.print(String.format("\"%s\"", new Object[]{escapeAppleScript(item.getContentUrl())}));
                    }
                }

                playImpactPrintWriter.println("}");
                // bookmarkList runs parallel to addrList, so entry n of one belongs to entry n of
                // the other.
                playImpactPrintWriter.print("property bookmarkList : {");

                for(i = 0; i < playListSize; ++i) {
                    item = (DidlItem)playList.get(i);
                    if (i > 0) {
                        playImpactPrintWriter.print(", ");
                    }

                    playImpactPrintWriter.print(String.format("%d", new Object[]{item.getBookmark()}));
                }

                playImpactPrintWriter.println("}");
                // The three globals drive the playback loop: playHistory records that something
                // has played, playState lets playVideo open a file, and bookmarkState requests a
                // single seek to the bookmark.
                playImpactPrintWriter.println("global playHistory");
                playImpactPrintWriter.println("global playState");
                playImpactPrintWriter.println("global bookmarkState");
                playImpactPrintWriter.println("on run {}");
                playImpactPrintWriter.println("set playHistory to 0");
                playImpactPrintWriter.println("set playState to 1");
                playImpactPrintWriter.println("set bookmarkState to 1");
                playImpactPrintWriter.println("playVideo(1)");
                playImpactPrintWriter.println("end run");
                // This handler polls the open document once per second, because of the delay
                // below. It moves to the next address when current time reaches the duration, and
                // closes after the last one.
                playImpactPrintWriter.println("on activationQuickTime(index)");
                playImpactPrintWriter.println("set playIndex to index");
                playImpactPrintWriter.println("repeat");
                playImpactPrintWriter.println("try");
                playImpactPrintWriter.println("tell application \"QuickTime Player\"");
                playImpactPrintWriter.println("set next to 0");
                playImpactPrintWriter.println("tell document 1");
                playImpactPrintWriter.println("try");
                playImpactPrintWriter.println("if playing then");
                playImpactPrintWriter.println("-- playing");
                playImpactPrintWriter.println("set playHistory to 1");
                playImpactPrintWriter.println("set playState to 0");
                // The seek happens once, on the first poll that finds the document playing, and it
                // clears bookmarkState so later polls do not jump back.
                playImpactPrintWriter.println("if bookmarkState is equal to 1 then");
                playImpactPrintWriter.println("set bookmarkState to 0");
                playImpactPrintWriter.println("set current time to item index of bookmarkList");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("else");
                playImpactPrintWriter.println("if current time is equal to duration then");
                playImpactPrintWriter.println("set playState to 1");
                playImpactPrintWriter.println("if playIndex < (count addrList) then");
                playImpactPrintWriter.println("set playIndex to (playIndex + 1)");
                playImpactPrintWriter.println("(my playVideo(playIndex))");
                playImpactPrintWriter.println("exit repeat");
                playImpactPrintWriter.println("else");
                playImpactPrintWriter.println("close");
                playImpactPrintWriter.println("exit repeat");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("else");
                playImpactPrintWriter.println("set playState to 0");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("on error number errNum");
                // Errors other than -10000 skip to the next address when nothing has played yet,
                // and quit the player once something has.
                playImpactPrintWriter.println("if errNum is not equal to -10000 then");
                playImpactPrintWriter.println("if playHistory is equal to 0 then");
                playImpactPrintWriter.println("set playIndex to (playIndex + 1)");
                playImpactPrintWriter.println("(my playVideo(playIndex))");
                playImpactPrintWriter.println("else");
                playImpactPrintWriter.println("quit");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("exit repeat");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("end try");
                playImpactPrintWriter.println("end tell");
                playImpactPrintWriter.println("delay 1");
                playImpactPrintWriter.println("end tell");
                playImpactPrintWriter.println("on error");
                playImpactPrintWriter.println("exit repeat");
                playImpactPrintWriter.println("end try");
                playImpactPrintWriter.println("end repeat");
                playImpactPrintWriter.println("end activationQuickTime");
                // This handler closes any open window, opens entry index of addrList and hands
                // control to the polling handler. If opening fails, it tries the next index and
                // quits the player after the last one.
                playImpactPrintWriter.println("on playVideo(index)");
                playImpactPrintWriter.println("if playState is equal to 1 then");
                playImpactPrintWriter.println("try");
                playImpactPrintWriter.println("tell application \"QuickTime Player\"");
                playImpactPrintWriter.println("if exists window 1 then");
                playImpactPrintWriter.println("close window 1");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("activate");
                playImpactPrintWriter.println("tell document 1");
                playImpactPrintWriter.println("set bookmarkState to 1");
                // After the loops, item holds the last playlist entry, so that entry alone decides
                // whether the script opens every address as a file or as a URL.
                if (item != null && item.isUnresolved()) {
                	playImpactPrintWriter.println("set theMovie to item index of addrList");
                	playImpactPrintWriter.println("open file theMovie");
                	playImpactPrintWriter.println("play");
                } else {
                	playImpactPrintWriter.println("open URL item index of addrList");
                }

                playImpactPrintWriter.println("end tell");
                playImpactPrintWriter.println("end tell");
                playImpactPrintWriter.println("activationQuickTime(index)");
                playImpactPrintWriter.println("on error");
                playImpactPrintWriter.println("if index < (count addrList) then");
                playImpactPrintWriter.println("set index to (index + 1)");
                playImpactPrintWriter.println("playVideo(index)");
                playImpactPrintWriter.println("else");
                playImpactPrintWriter.println("tell application \"QuickTime Player\"");
                playImpactPrintWriter.println("quit");
                playImpactPrintWriter.println("end tell");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("end try");
                playImpactPrintWriter.println("else");
                playImpactPrintWriter.println("tell application \"QuickTime Player\"");
                playImpactPrintWriter.println("quit");
                playImpactPrintWriter.println("end tell");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("end playVideo");
            } else {
                playImpactPrintWriter.println("property aspPlayList : \"Media Hub\"");
                playImpactPrintWriter.println("on run {}");
                playImpactPrintWriter.println("activateiTunes()");
                playImpactPrintWriter.println("clearPlayList()");
                playImpactPrintWriter.println("addPlayList()");
                playImpactPrintWriter.println("end run");
                playImpactPrintWriter.println("on activateiTunes()");
                playImpactPrintWriter.println("tell application \"System Events\"");
                playImpactPrintWriter.println("set iTunesRunning to process \"iTunes\" exists");
                playImpactPrintWriter.println("tell application \"iTunes\"");
                playImpactPrintWriter.println("if iTunesRunning then");
                playImpactPrintWriter.println("set visible of front browser window to true");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("activate");
                playImpactPrintWriter.println("end tell");
                playImpactPrintWriter.println("end tell");
                playImpactPrintWriter.println("end activateiTunes");
                playImpactPrintWriter.println("on clearPlayList()");
                playImpactPrintWriter.println("tell application \"iTunes\"");
                playImpactPrintWriter.println("set asfPlayLists to (every playlist whose name is aspPlayList)");
                playImpactPrintWriter.println("set allTracks to (every track of library playlist 1)");
                playImpactPrintWriter.println("repeat with i from 1 to length of asfPlayLists");
                playImpactPrintWriter.println("set p to item i of asfPlayLists");
                playImpactPrintWriter.println("delete p");
                playImpactPrintWriter.println("end repeat");
                playImpactPrintWriter.println("repeat with i from 1 to length of allTracks");
                playImpactPrintWriter.println("set t to item i of allTracks");
                playImpactPrintWriter.println("try");
                playImpactPrintWriter.println("set xlocation to address of t");
                playImpactPrintWriter.println("on error error_message number error_number");
                playImpactPrintWriter.println("set xlocation to missing value");
                playImpactPrintWriter.println("end try");
                // Tracks without an address raise an error, which the try above turns into missing
                // value, so they are skipped rather than stopping the cleanup.
                playImpactPrintWriter.println("if xlocation is not equal to missing value then");
                playImpactPrintWriter.println("if xlocation starts with \"http://127.0.0.1\" then");
                playImpactPrintWriter.println("delete t");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("end repeat");
                playImpactPrintWriter.println("end tell");
                playImpactPrintWriter.println("end clearPlayList");
                playImpactPrintWriter.println("on addPlayList()");
                playImpactPrintWriter.println("set errorCount to 0");
                playImpactPrintWriter.println("tell application \"iTunes\"");
                playImpactPrintWriter.println("make new playlist with properties {name:aspPlayList}");
                // The string literal spans two lines, so errListStr starts as a single line break.
                playImpactPrintWriter.println("set errListStr to \"");
                playImpactPrintWriter.println("\"");
                i = 0;

                // i numbers the script variables, so stream_url0, stream_url1 and so on stay
                // distinct across the per-item blocks.
                for (DidlItem i_item : playList) {
                    playImpactPrintWriter.println("try");
                    if (i_item.isUnresolved()) {
                    	playImpactPrintWriter.println(String.format("set stream_url%d to \"http://127.0.0.1:16716/%s\"", new Object[]{i, escapeAppleScript(i_item.getContentUrl())}));
                    } else {
                    	playImpactPrintWriter.println(String.format("set stream_url%d to \"%s\"", new Object[]{i, escapeAppleScript(i_item.getContentUrl())}));
                    }

                    playImpactPrintWriter.println(String.format("open location stream_url%d", new Object[]{i}));
                    playImpactPrintWriter.println("stop");
                    // The URL track just opened is found again by its address, then renamed and
                    // tagged before being copied into the playlist.
                    playImpactPrintWriter.println(String.format("set new_stream%d to (some URL track of library playlist 1 whose address is stream_url%d)", new Object[]{i, i}));
                    playImpactPrintWriter.println(String.format("set name of new_stream%d to \"%s\"", new Object[]{i, escapeAppleScript(i_item.getTitle4())}));
                    playImpactPrintWriter.println(String.format("set artist of new_stream%d to \"%s\"", new Object[]{i, escapeAppleScript(i_item.getPerformer())}));
                    playImpactPrintWriter.println(String.format("set album of new_stream%d to \"%s\"", new Object[]{i, escapeAppleScript(i_item.getAlbum())}));
                    playImpactPrintWriter.println(String.format("set genre of new_stream%d to \"%s\"", new Object[]{i, escapeAppleScript(i_item.getGenre())}));
                    playImpactPrintWriter.println(String.format("duplicate new_stream%d to playlist aspPlayList", new Object[]{i}));
                    playImpactPrintWriter.println("on error errorMessage number errorNumber");
                    // Each failure appends the title and error number followed by a line break,
                    // which comes from the closing quote on the next line, and increments
                    // errorCount for the final dialog.
                    playImpactPrintWriter.println(String.format("set errListStr to errListStr & \"%s\" & \"(\" & errorNumber & \")", new Object[]{escapeAppleScript(i_item.getTitle4())}));
                    playImpactPrintWriter.println("\"");
                    playImpactPrintWriter.println("set errorCount to (errorCount + 1)");
                    playImpactPrintWriter.println("end try");

                    ++i;
                }

                playImpactPrintWriter.println("set view of front browser window to playlist aspPlayList");
                playImpactPrintWriter.println("tell playlist aspPlayList");
                playImpactPrintWriter.println("try");
                playImpactPrintWriter.println("play");
                playImpactPrintWriter.println("end try");
                playImpactPrintWriter.println("end tell");
                // The dialog appears only when at least one item failed, and it lists every failed
                // title.
                playImpactPrintWriter.println("if errorCount > 0 then");
                playImpactPrintWriter.println("display dialog \" There are \"& errorCount &\" unsupported files. \"& errListStr buttons {\"OK\"} default button 1 with title \"Notification\" with icon 1");
                playImpactPrintWriter.println("end if");
                playImpactPrintWriter.println("end tell");
                playImpactPrintWriter.println("end addPlayList");
            }

            // The finally block still runs and closes the writer before true is returned.
            return true;
        } catch (Exception e) {
            // The finally block closes the writer again; a second close on a PrintWriter has no
            // effect.
            if (playImpactPrintWriter != null) {
                playImpactPrintWriter.close();
            }

            return false;
        } finally {
            if (playImpactPrintWriter != null) {
                playImpactPrintWriter.close();
            }

        }
    }
    
    /**
     * Public entry point for writing a playlist file; the real work, including the choice of
     * format by OS type, happens in writeAsxPlaylist.
     */
    public static boolean writePlaylistFile(ArrayList<DidlItem> playList, String dmrPlaylistPath, String deviceType, String currentDeviceId) {
        return writeAsxPlaylist(playList, dmrPlaylistPath, deviceType, currentDeviceId);
    }
    
    /**
     * On Windows, writes an ASX 3.0 XML playlist to strAsxFilePath and returns true once its bytes
     * are written. On any other OS type, it delegates to writeAppleScriptFile, which ignores
     * deviceType and currentDeviceId. Any exception during building or writing returns false.
     */
    private static boolean writeAsxPlaylist(ArrayList<DidlItem> playList, String strAsxFilePath, String deviceType, String currentDeviceId) {
        OutputStream fout;
        try {
            // The playlist directory is created on each call, whatever strAsxFilePath points to,
            // and a failure here is only logged.
            File playlistDir = new File(SystemPaths.playlistDir);
            playlistDir.mkdirs();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        if (OS.getType() != OS.OSType.Windows) {
            return writeAppleScriptFile(playList, strAsxFilePath);
        }        
        
        log.debug("createAsxListFile Call");
        fout = null;

        try {
            // The file is created or truncated before the document is built, so a later failure
            // leaves an empty file at the path and returns false.
            fout = new FileOutputStream(strAsxFilePath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            // The header holds a shuffle parameter, an encoding parameter and a fixed title; each
            // entry below adds its own title, media type and reference.
            Element asxElement = document.createElement("Asx");
            asxElement.setAttribute("version", "3.0");
            document.appendChild(asxElement);
            Element paramElement = document.createElement("Param");
            paramElement.setAttribute("Name", "AllowShuffle");
            paramElement.setAttribute("Value", "yes");
            asxElement.appendChild(paramElement);
            paramElement = document.createElement("Param");
            paramElement.setAttribute("Name", "encoding");
            paramElement.setAttribute("Value", "UTF-8");
            asxElement.appendChild(paramElement);
            Element titleElement = document.createElement("Title");
            titleElement.setTextContent("Media Hub Playlist");
            asxElement.appendChild(titleElement);

            for (DidlItem item : playList) {
                Element entryElement = document.createElement("Entry");
                asxElement.appendChild(entryElement);
                titleElement = document.createElement("Title");
                titleElement.setTextContent(item.getTitle4());
                entryElement.appendChild(titleElement);
                paramElement = document.createElement("Param");
                paramElement.setAttribute("Name", "MediaType");
                paramElement.setAttribute("Value", item.getType().toString());
                entryElement.appendChild(paramElement);
                String deviceTypeValue;
                // Bookmark, DeviceType and BookmarkUrl parameters are written only when deviceType
                // is non-null; with null, each entry carries only its title, media type and Ref.
                if (deviceType != null) {
                    paramElement = document.createElement("Param");
                    paramElement.setAttribute("Name", "Bookmark");
                    paramElement.setAttribute("Value", Long.toString(item.getBookmark()));
                    entryElement.appendChild(paramElement);
                    // LOCAL and DMS are matched in any case but kept in the caller's spelling, so
                    // "local" stays "local". Any other value, typically a peer id, becomes
                    // "REMOTE".
                    deviceTypeValue = deviceType.equalsIgnoreCase("LOCAL") || deviceType.equalsIgnoreCase("DMS") ? deviceType : "REMOTE";
                    paramElement = document.createElement("Param");
                    paramElement.setAttribute("Name", "DeviceType");
                    paramElement.setAttribute("Value", deviceTypeValue);
                    entryElement.appendChild(paramElement);
                    String bookmarkUrl;
                    if (deviceTypeValue.equalsIgnoreCase("LOCAL")) {
                        bookmarkUrl = String.format("/api/pCloud/device/media/video/clips/bookmark/%s", new Object[]{item.getLocation()});
                    } else if (deviceTypeValue.equalsIgnoreCase("DMS")) {
                        // A DMS entry needs the current device id; without one, BookmarkUrl is
                        // written as an empty string.
                        if (currentDeviceId != null && !currentDeviceId.isEmpty()) {
                            bookmarkUrl = String.format("api/pCloud/AllShare/DMS/media/video/clips/bookmark/%s/%s", new Object[]{currentDeviceId, item.getLocation()});
                        } else {
                            bookmarkUrl = "";
                        }
                    } else {
                        // Remote bookmarks go through the forward endpoint. For example,
                        // deviceType "dev1" with location "abc" gives
                        // "api/pCloud/forward/dev1/api/pCloud/device/media/video/clips/bookmark/abc".
                        bookmarkUrl = String.format("api/pCloud/forward/%s/api/pCloud/device/media/video/clips/bookmark/%s", new Object[]{deviceType, item.getLocation()});
                    }

                    paramElement = document.createElement("Param");
                    paramElement.setAttribute("Name", "BookmarkUrl");
                    paramElement.setAttribute("Value", bookmarkUrl);
                    entryElement.appendChild(paramElement);
                }

                Element refElement = document.createElement("Ref");
                String filePath = item.getCaptionUrl();
                // The peer address is resolved once per item and is used only for the caption case
                // below.
                String strIpAddress = addressResolver.resolveAddress(item.getPeerId());
                if (item.isUnresolved()) {
                    if (filePath != null && !filePath.isEmpty()) {
                        refElement.setAttribute("href", String.format("%s?SAMI=http://127.0.0.1:16716/%s", new Object[]{item.getFilePath(), filePath}));
                    } else {
                        refElement.setAttribute("href", item.getFilePath());
                    }
                } else if (filePath != null && !filePath.isEmpty()) {
                    String captionUrl = null;
                    String contentUrl;
                    if ((contentUrl = item.getContentUrl()) != null) {
                        String localUrl = String.format("http://%s:%s/", new Object[]{strIpAddress, Integer.valueOf(16720)});
                        if (contentUrl.startsWith(localUrl)) {
                            String deviceInfo = DeviceXmlParser.deviceKindFromId(item.getPeerId());
                            // Content served from the peer's direct address gets its caption from
                            // the same address, except for devices whose kind is "MOBILE", which
                            // get only a root-relative path.
                            captionUrl = "MOBILE".equals(deviceInfo) ? "/" + filePath : localUrl + filePath;
                        } else {
                            // Content reached through forwarding gets its caption through the same
                            // forward endpoint, keyed by the item's peer id.
                            captionUrl = "http://localhost:16716/api/pCloud/forward/" + item.getPeerId() + "/" + filePath;
                        }

                        // When getContentUrl returns null, this line is skipped and the Ref
                        // element is written without an href.
                        refElement.setAttribute("href", String.format("%s?SAMI=%s", new Object[]{item.getContentUrl(), captionUrl}));
                    }
                } else {
                    // Items without a caption point directly at their content URL.
                    refElement.setAttribute("href", item.getContentUrl());
                }

                entryElement.appendChild(refElement);
            }

            document.normalize();
            // The output is indented, labeled UTF-8 and written without an XML declaration.
            Properties outputProperties = new Properties();
            outputProperties.setProperty("indent", "yes");
            outputProperties.setProperty("encoding", "UTF-8");
            outputProperties.setProperty("omit-xml-declaration", "yes");
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperties(outputProperties);
            StringWriter stringWriter = new StringWriter();
            // The XML is first rendered into a string, and its UTF-8 bytes are then written in one
            // call.
            transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
            String output = stringWriter.getBuffer().toString();
            fout.write(output.getBytes(Charset.forName("UTF-8")));
            // true is returned only after the bytes reach the stream; the finally block then
            // flushes and closes it.
            return true;
        } catch (TransformerConfigurationException e) {
        	log.error(e.getMessage(), e);
            return false;
        } catch (TransformerException e) {
        	log.error(e.getMessage(), e);
            return false;
        } catch (Exception e) {
        	// This catch handles anything else, such as a file that cannot be opened or a parser
        	// configuration failure, and also returns false.
        	log.error(e.getMessage(), e);
            return false;
        } finally {
            // Flush and close are wrapped separately, so a failed flush does not prevent the
            // close; each logs "Close file" on success.
            try {
                if (fout != null) {
                    fout.flush();
                    log.info("Close file");
                }
            } catch (Exception e) {
            	log.error(e.getMessage(), e);
            }

            try {
                if (fout != null) {
                    fout.close();
                    log.info("Close file");
                }
            } catch (Exception e) {
            	log.error(e.getMessage(), e);
            }

        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable leaves unchanged, even a
        // checked one. At the call sites T is inferred as an unchecked type, which is why no
        // throws clause is needed there.
        throw (T) thrown;
    }
	
}
