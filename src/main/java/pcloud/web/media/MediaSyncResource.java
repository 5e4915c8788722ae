/*
 * Answers a peer's library sync request and its content-change notice. For each requested class,
 * sync always reports the count. Unless the command is Info, it either pages through the full item
 * list or replays the journal, and it returns a new SyncKey that the peer sends back on its next
 * call. A three-part key "<dbKey>.<journalNo>.<offset>" means a full listing is still paging, and
 * a two-part key means journal mode. Items and journal entries are both written out through
 * toCommand.
 */
package pcloud.web.media;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import link.util.rest.ResponseBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.media.DidlItem;
import pcloud.media.RemoteCommand;
import pcloud.signin.SignInManager;
import pcloud.sync2.DeviceSynchronizer;
import pcloud.sync2.SharePlayLibraryManager;

/**
 * /v1/media/sync: the library of this device for a peer's DeviceSynchronizer, per class (Photo, Music, Video, Document)
 * from the SyncKey the peer last got ("0": everything; "<DBKey>.<journal No>": the journal after it, newest first, as
 * DeviceSynchronizer queues it from the end);
 * /v1/media/notification/contentChanged: a peer's library changed, so it is synced again.
 */
@Path("/")
public class MediaSyncResource {
	private static Logger log = LoggerFactory.getLogger(MediaSyncResource.class);

	@POST
	@Path("sync")
	public Response sync(@Context HttpServletRequest request, String body) {
		try {
			String groupId = SignInManager.extractGroupId(request);
			SharePlayLibraryManager manager = SharePlayLibraryManager.getInstance(groupId);
			JSONObject param = new JSONObject(body);
			// Serves as both the page size of a full listing and the batch size of a journal read;
			// it defaults to 100.
			int maxRecords = param.optInt("MaxRecords", 100);
			// An Info command only reports counts and echoes each SyncKey back; nothing is listed.
			boolean info = "Info".equalsIgnoreCase(param.optString("Command"));
			String localPeerId = SignInManager.getCurrentDeviceId();
			String dbKey = manager.getCurrentDbKey();

			JSONArray items = new JSONArray();
			JSONArray in = param.getJSONArray("Items");
			for (int i = 0; i < in.length(); i++) {
				JSONObject item = in.getJSONObject(i);
				String mediaClass = item.getString("Class");
				pcloud.media.MediaType type = toMediaType(mediaClass);
				JSONObject out = new JSONObject().put("Class", mediaClass).put("Status", 1);
				out.put("Count", manager.countMediaItems(type, localPeerId));
				if (info) {
					out.put("SyncKey", item.optString("SyncKey"));
					items.put(out);
					continue;
				}
				// "0" or a missing key splits into one part, and the next check treats that as a
				// start from scratch.
				String[] key = item.optString("SyncKey", "0").split("\\.");
				JSONArray commands = new JSONArray();
				boolean more;
				// A one-part key or a different dbKey starts a full listing at offset 0. The
				// listing is stamped with the current highest journal number so the peer continues
				// the journal from there afterwards.
				if (key.length < 2 || !key[0].equals(dbKey)) {
					key = new String[] { dbKey, String.valueOf(manager.getJournalMaxNo(localPeerId)), "0" };
				}
				// Example with maxRecords 100: key "K.40.200" returns items 200 to 299 and, if all
				// 100 came, "K.40.300". A shorter page ends with "K.40", which moves the peer to
				// journal mode.
				if (key.length == 3) {
					int offset = Integer.parseInt(key[2]);
					ArrayList list = manager.getSyncItems(type, offset, maxRecords);
					for (Object o : list) {
						commands.put(toCommand((DidlItem) o, "Add"));
					}
					// A full page counts as "more"; a listing of exactly maxRecords items
					// therefore needs one more call that returns nothing.
					more = list.size() >= maxRecords;
					out.put("SyncKey", more ? key[0] + "." + key[1] + "." + (offset + list.size()) : key[0] + "." + key[1]);
				} else {
					int journalNo = Integer.parseInt(key[1]);
					// Asks for entries after journalNo. The list is walked from its last entry to
					// its first.
					ArrayList list = manager.getJournalList(type, journalNo + 1, maxRecords);
					for (int j = list.size() - 1; j >= 0; j--) {
						RemoteCommand command = (RemoteCommand) list.get(j);
						commands.put(toCommand(command, command.getCommand()));
						// journalNo takes the highest number seen, whatever the order of the list.
						// For example, "K.40" with entries 41 to 45 gives "K.45", and an empty
						// batch leaves the key as it was.
						journalNo = Math.max(journalNo, command.getNumber());
					}
					more = list.size() >= maxRecords;
					out.put("SyncKey", key[0] + "." + journalNo);
				}
				out.put("MoreAvailable", more);
				out.put("Commands", commands);
				items.put(out);
			}
			JSONObject result = new JSONObject().put("Status", 1).put("Items", items);
			return ResponseBuilder.ok(result, MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			// Any failure, such as a non-numeric part in a SyncKey or a missing Items array, gives
			// 500 with Status 0 for the whole request.
			log.error(e.getMessage(), e);
			return ResponseBuilder.status(Status.INTERNAL_SERVER_ERROR, new JSONObject().put("Status", 0), MediaType.APPLICATION_JSON).build();
		}
	}

	@POST
	@Path("notification/contentChanged")
	public Response contentChanged(@Context HttpServletRequest request, String body) {
		try {
			String groupId = SignInManager.extractGroupId(request);
			String peerId = new JSONObject(body).getString("PeerId");
			// Missing PeerId or unparsable JSON ends in the catch below with 500.
			DeviceSynchronizer.getInstance(groupId).sync(groupId, peerId, null);
			return Response.ok().build();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	/**
	 * Class names are compared ignoring case; an unrecognised class becomes Unknown and is still
	 * counted and listed.
	 */
	private static pcloud.media.MediaType toMediaType(String mediaClass) {
		if ("Photo".equalsIgnoreCase(mediaClass)) {
			return pcloud.media.MediaType.Image;
		} else if ("Music".equalsIgnoreCase(mediaClass)) {
			return pcloud.media.MediaType.Audio;
		} else if ("Video".equalsIgnoreCase(mediaClass)) {
			return pcloud.media.MediaType.Video;
		} else if ("Document".equalsIgnoreCase(mediaClass)) {
			return pcloud.media.MediaType.Document;
		}
		return pcloud.media.MediaType.Unknown;
	}

	// dates as DeviceSynchronizer reads them; the library keeps file dates in seconds
	private static String toDate(long value) {
		// A zero or negative value gives null, and putOpt then leaves the field out.
		if (value <= 0) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("Zulu"));
		// Values below 100000000000 are treated as seconds and scaled; for example, 1500000000
		// becomes 1500000000000 ms, while a value already in milliseconds passes unchanged.
		return format.format(new Date(value < 100000000000L ? value * 1000L : value));
	}

	private static JSONObject toCommand(DidlItem item, String command) {
		JSONObject json = new JSONObject();
		json.put("Command", command);
		// A Delete journal entry identifies the item by its title; all other commands use the
		// location.
		json.put("id", command.equalsIgnoreCase("Delete") && item instanceof RemoteCommand ? item.getTitle() : item.getLocation());
		// Delete commands carry only Command and id.
		if (command.equalsIgnoreCase("Delete")) {
			return json;
		}
		String fileName = item.getFileName();
		// The extension is appended only when present, so "song" and "mp3" give "song.mp3", and a
		// null or empty extension leaves the name as it is.
		if (item.getFileExtension() != null && !item.getFileExtension().isEmpty()) {
			fileName = fileName + "." + item.getFileExtension();
		}
		json.put("fileName", fileName);
		json.put("title", item.getTitle4());
		json.put("mimeType", item.getMimeType());
		json.put("size", item.getSize2());
		json.put("folderName", item.getFolderName());
		json.put("folderPath", item.getFolderPath());
		json.putOpt("folderCreatedDateLocal", toDate(item.getFolderCreatedDate()));
		json.putOpt("folderModifiedDateLocal", toDate(item.getFolderModifiedDate()));
		json.putOpt("dateModified", toDate(item.getModifiedDate()));
		json.putOpt("dateAdded", toDate(item.getCreatedDate()));
		json.put("album", item.getAlbum());
		json.put("artist", item.getPerformer());
		json.put("composer", item.getComposer());
		json.put("genre", item.getGenre());
		// Several fields come from getters with other names: year from getRecordedDate,
		// orientation from getChildCount, and thumbUri from getSubtitle.
		json.put("year", item.getRecordedDate());
		json.put("duration", item.getDurationSeconds());
		json.put("width", item.getWidth());
		json.put("height", item.getHeight());
		json.put("orientation", item.getChildCount());
		json.put("bookmark", item.getBookmark());
		json.putOpt("latitude", item.getLatitude());
		json.putOpt("longitude", item.getLongitude());
		json.put("thumbUri", item.getSubtitle());
		json.putOpt("uri", item.getContentUrl());
		return json;
	}
}
