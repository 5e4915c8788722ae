// Stand-in for a Samsung DLNA media server (DMS) on the LAN: ContentDirectory (Browse, search/sort capabilities, X_SetBookmark) and ConnectionManager over the files of its own folder, which it serves over HTTP.
package standin.dlna;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves the regular files of one folder, sorted by name, as flat items under root container 0,
 * keeps X_SetBookmark positions per file name and shows them in items, and streams the files under
 * /media/.
 */
public class MediaServer extends UpnpDevice {
	private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
	private static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";

	private final File folder;
	private final Map<String, Integer> bookmarks = new ConcurrentHashMap<String, Integer>();
	private int systemUpdateId = 1;

	public MediaServer(String friendlyName, File folder) {
		super(friendlyName, "urn:schemas-upnp-org:device:MediaServer:1");
		this.folder = folder;
		addService("ContentDirectory", CDS, new String[][] {
				{ "Browse", "in:ObjectID:A_ARG_TYPE_ObjectID", "in:BrowseFlag:A_ARG_TYPE_BrowseFlag", "in:Filter:A_ARG_TYPE_Filter",
						"in:StartingIndex:A_ARG_TYPE_Index", "in:RequestedCount:A_ARG_TYPE_Count", "in:SortCriteria:A_ARG_TYPE_SortCriteria",
						"out:Result:A_ARG_TYPE_Result", "out:NumberReturned:A_ARG_TYPE_Count", "out:TotalMatches:A_ARG_TYPE_Count",
						"out:UpdateID:A_ARG_TYPE_UpdateID" },
				{ "GetSearchCapabilities", "out:SearchCaps:SearchCapabilities" },
				{ "GetSortCapabilities", "out:SortCaps:SortCapabilities" },
				{ "X_SetBookmark", "in:CategoryType:A_ARG_TYPE_CategoryType", "in:RID:A_ARG_TYPE_RID", "in:ObjectID:A_ARG_TYPE_ObjectID",
						"in:PosSecond:A_ARG_TYPE_PosSec" } }, "SystemUpdateID");
		addService("ConnectionManager", CM, new String[][] {
				{ "GetProtocolInfo", "out:Source:SourceProtocolInfo", "out:Sink:SinkProtocolInfo" } }, "SourceProtocolInfo", "SinkProtocolInfo",
				"CurrentConnectionIDs");
	}

	@Override
	protected void serve(HttpServer server) {
		server.createContext("/media/", ex -> {
			String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/media/".length()), "UTF-8");
			File file = find(name);
			if (file == null || !(ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD"))) {
				reply(ex, file == null ? 404 : 405, null, null);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", mime(file));
			ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
			if (ex.getRequestMethod().equals("HEAD")) {
				ex.sendResponseHeaders(200, -1);
			} else {
				ex.sendResponseHeaders(200, file.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			ex.close();
		});
	}

	private List<File> files() {
		File[] list = folder.listFiles(File::isFile);
		List<File> files = new ArrayList<File>(list == null ? new ArrayList<File>() : Arrays.asList(list));
		files.sort((a, b) -> a.getName().compareTo(b.getName()));
		return files;
	}

	private File find(String id) {
		for (File f : files())
			if (f.getName().equals(id))
				return f;
		return null;
	}

	@Override
	protected synchronized Map<String, String> invoke(String service, String action, Map<String, String> in) throws UpnpError {
		if (service.equals("ConnectionManager"))
			return args("Source", source(), "Sink", "");
		switch (action) {
		case "GetSearchCapabilities":
			return args("SearchCaps", "dc:title,dc:creator,upnp:class");
		case "GetSortCapabilities":
			return args("SortCaps", "dc:title,dc:date");
		case "X_SetBookmark":
			String objectId = in.get("ObjectID").trim();
			int position;
			try {
				position = Integer.parseInt(in.get("PosSecond").trim());
			} catch (NumberFormatException e) {
				throw new UpnpError(402, "Invalid Args");
			}
			if (position < 0)
				throw new UpnpError(402, "Invalid Args");
			if (find(objectId) == null)
				throw new UpnpError(701, "No such object");
			bookmarks.put(objectId, Integer.valueOf(position));
			systemUpdateId++;
			log("bookmark " + objectId + " at " + position + " s");
			changed("ContentDirectory", args("SystemUpdateID", String.valueOf(systemUpdateId)));
			return args();
		default:
			// Filter and SortCriteria are never read: results always come in file-name order with
			// every property, whereas a real ContentDirectory applies the sort it advertises in
			// GetSortCapabilities.
			return browse(in.get("ObjectID").trim(), in.get("BrowseFlag").trim(), in.get("StartingIndex").trim(), in.get("RequestedCount").trim());
		}
	}

	private Map<String, String> browse(String objectId, String flag, String start, String count) throws UpnpError {
		int first, max;
		try {
			first = Integer.parseInt(start);
			max = Integer.parseInt(count);
		} catch (NumberFormatException e) {
			throw new UpnpError(402, "Invalid Args");
		}
		if (!flag.equals("BrowseMetadata") && !flag.equals("BrowseDirectChildren") || first < 0 || max < 0)
			throw new UpnpError(402, "Invalid Args");
		List<File> files = files();
		StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:sec=\"http://www.sec.co.kr/\">");
		int returned = 0, total;
		if (objectId.equals("0")) {
			if (flag.equals("BrowseMetadata")) {
				didl.append("<container id=\"0\" parentID=\"-1\" restricted=\"1\" childCount=\"").append(files.size())
						.append("\"><dc:title>").append(esc(folder.getName())).append("</dc:title><upnp:class>object.container</upnp:class></container>");
				returned = total = 1;
			} else {
				total = files.size();
				for (int i = first; i < files.size() && (max == 0 || returned < max); i++, returned++)
					item(didl, files.get(i));
			}
		} else {
			File file = find(objectId);
			if (file == null)
				throw new UpnpError(701, "No such object");
			if (flag.equals("BrowseDirectChildren"))
				throw new UpnpError(710, "No such container");
			item(didl, file);
			returned = total = 1;
		}
		return args("Result", didl.append("</DIDL-Lite>").toString(), "NumberReturned", String.valueOf(returned), "TotalMatches", String.valueOf(total),
				"UpdateID", String.valueOf(systemUpdateId));
	}

	private void item(StringBuilder didl, File file) {
		String mime = mime(file);
		String cls = mime.startsWith("video/") ? "object.item.videoItem" : mime.startsWith("audio/") ? "object.item.audioItem.musicTrack"
				: mime.startsWith("image/") ? "object.item.imageItem.photo" : "object.item";
		didl.append("<item id=\"").append(esc(file.getName())).append("\" parentID=\"0\" restricted=\"1\"><dc:title>").append(esc(file.getName()))
				.append("</dc:title><dc:creator>").append(esc(friendlyName)).append("</dc:creator><upnp:class>").append(cls).append("</upnp:class>");
		Integer bookmark = bookmarks.get(file.getName());
		if (bookmark != null)
			didl.append("<sec:dcmInfo>BM=").append(bookmark).append("</sec:dcmInfo>");
		didl.append("<res protocolInfo=\"http-get:*:").append(mime).append(":DLNA.ORG_OP=01;DLNA.ORG_CI=0\" size=\"").append(file.length()).append("\">")
				.append(esc(url(file))).append("</res></item>");
	}

	public String url(File file) {
		try {
			return baseUrl() + "/media/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String source() {
		StringBuilder b = new StringBuilder();
		for (String mime : new String[] { "video/mp4", "audio/mpeg", "image/jpeg", "image/png" })
			b.append(b.length() == 0 ? "" : ",").append("http-get:*:").append(mime).append(":*");
		return b.toString();
	}

	private static String mime(File file) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".mp4") || name.endsWith(".m4v"))
			return "video/mp4";
		if (name.endsWith(".mp3"))
			return "audio/mpeg";
		if (name.endsWith(".m4a"))
			return "audio/mp4";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
			return "image/jpeg";
		if (name.endsWith(".png"))
			return "image/png";
		return "application/octet-stream";
	}

	@Override
	protected synchronized Map<String, String> eventedState(String service) {
		if (service.equals("ContentDirectory"))
			return args("SystemUpdateID", String.valueOf(systemUpdateId));
		return args("SourceProtocolInfo", source(), "SinkProtocolInfo", "", "CurrentConnectionIDs", "0");
	}

	public Integer bookmark(String objectId) {
		return bookmarks.get(objectId);
	}
}
