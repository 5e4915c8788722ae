// Stand-in for a DLNA media renderer (DMR, e.g. a TV) on the LAN: AVTransport, RenderingControl and ConnectionManager with kept state; it fetches the URI it is given and "plays" it by position and wall-clock time.
package standin.dlna;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaRenderer extends UpnpDevice {
	private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
	private static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";
	private static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
	private static final String SINK = "http-get:*:video/mp4:*,http-get:*:video/mpeg:*,http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,"
			+ "http-get:*:image/jpeg:*,http-get:*:image/png:*";

	private final boolean didlsImage;
	private String state = "NO_MEDIA_PRESENT";
	private String uri = "";
	private String metaData = "";
	private long durationMs = -1;
	private long positionMs;
	private long playingSince;
	private String stoppedReason = "";
	private int volume = 20;
	private boolean mute;

	/** What the renderer fetched for the last URI it was given: the URL, the HTTP status, and the bytes read */
	public volatile String fetchedUrl = "";
	public volatile int fetchStatus;
	public volatile long fetchedBytes;

	public MediaRenderer(String friendlyName, boolean didlsImage) {
		super(friendlyName, "urn:schemas-upnp-org:device:MediaRenderer:1");
		this.didlsImage = didlsImage;
		String id = "in:InstanceID:A_ARG_TYPE_InstanceID";
		addService("AVTransport", AVT, new String[][] {
				{ "SetAVTransportURI", id, "in:CurrentURI:AVTransportURI", "in:CurrentURIMetaData:AVTransportURIMetaData" },
				{ "Play", id, "in:Speed:TransportPlaySpeed" },
				{ "Pause", id },
				{ "Stop", id },
				{ "Seek", id, "in:Unit:A_ARG_TYPE_SeekMode", "in:Target:A_ARG_TYPE_SeekTarget" },
				{ "GetTransportInfo", id, "out:CurrentTransportState:TransportState", "out:CurrentTransportStatus:TransportStatus",
						"out:CurrentSpeed:TransportPlaySpeed" },
				{ "GetMediaInfo", id, "out:NrTracks:NumberOfTracks", "out:MediaDuration:CurrentMediaDuration", "out:CurrentURI:AVTransportURI",
						"out:CurrentURIMetaData:AVTransportURIMetaData", "out:NextURI:NextAVTransportURI", "out:NextURIMetaData:NextAVTransportURIMetaData",
						"out:PlayMedium:PlaybackStorageMedium", "out:RecordMedium:RecordStorageMedium", "out:WriteStatus:RecordMediumWriteStatus" },
				{ "GetPositionInfo", id, "out:Track:CurrentTrack", "out:TrackDuration:CurrentTrackDuration", "out:TrackMetaData:CurrentTrackMetaData",
						"out:TrackURI:CurrentTrackURI", "out:RelTime:RelativeTimePosition", "out:AbsTime:AbsoluteTimePosition",
						"out:RelCount:RelativeCounterPosition", "out:AbsCount:AbsoluteCounterPosition" },
				{ "X_GetStoppedReason", id, "out:StoppedReason:X_StoppedReason", "out:StoppedReasonData:X_StoppedReasonData" } }, "LastChange");
		addService("RenderingControl", RCS, new String[][] {
				{ "GetVolume", id, "in:Channel:A_ARG_TYPE_Channel", "out:CurrentVolume:Volume" },
				{ "SetVolume", id, "in:Channel:A_ARG_TYPE_Channel", "in:DesiredVolume:Volume" },
				{ "GetMute", id, "in:Channel:A_ARG_TYPE_Channel", "out:CurrentMute:Mute" },
				{ "SetMute", id, "in:Channel:A_ARG_TYPE_Channel", "in:DesiredMute:Mute" } }, "LastChange");
		addService("ConnectionManager", CM, new String[][] {
				{ "GetProtocolInfo", "out:Source:SourceProtocolInfo", "out:Sink:SinkProtocolInfo" } }, "SourceProtocolInfo", "SinkProtocolInfo",
				"CurrentConnectionIDs");
	}

	private String sink() {
		return didlsImage ? SINK + ",http-get:*:image/jpeg:SEC.COM_DIDLSIMAGE=1" : SINK;
	}

	@Override
	protected synchronized Map<String, String> invoke(String service, String action, Map<String, String> in) throws UpnpError {
		if (service.equals("ConnectionManager"))
			return args("Source", "", "Sink", sink());
		if (!"0".equals(in.get("InstanceID").trim()))
			throw new UpnpError(718, "Invalid InstanceID");
		if (service.equals("RenderingControl"))
			return rendering(action, in);
		advance();
		switch (action) {
		case "SetAVTransportURI":
			setUri(in.get("CurrentURI").trim(), in.get("CurrentURIMetaData"));
			return args();
		case "Play":
			if (uri.isEmpty())
				throw new UpnpError(701, "Transition not available");
			if (!in.get("Speed").trim().equals("1"))
				throw new UpnpError(717, "Play speed not supported");
			if (!state.equals("PLAYING")) {
				playingSince = System.nanoTime();
				transport("PLAYING");
			}
			return args();
		case "Pause":
			if (!state.equals("PLAYING") && !state.equals("PAUSED_PLAYBACK"))
				throw new UpnpError(701, "Transition not available");
			transport("PAUSED_PLAYBACK");
			return args();
		case "Stop":
			if (uri.isEmpty())
				throw new UpnpError(701, "Transition not available");
			positionMs = 0;
			stoppedReason = "USER_STOP";
			transport("STOPPED");
			return args();
		case "Seek":
			seek(in.get("Unit").trim(), in.get("Target").trim());
			return args();
		case "GetTransportInfo":
			// CurrentTransportStatus is always OK and CurrentSpeed always 1, even when stopped,
			// whereas a UPnP renderer can report ERROR_OCCURRED as the status.
			return args("CurrentTransportState", state, "CurrentTransportStatus", "OK", "CurrentSpeed", "1");
		case "GetMediaInfo":
			return args("NrTracks", uri.isEmpty() ? "0" : "1", "MediaDuration", time(durationMs), "CurrentURI", uri, "CurrentURIMetaData", metaData,
					"NextURI", "", "NextURIMetaData", "", "PlayMedium", uri.isEmpty() ? "NONE" : "NETWORK", "RecordMedium", "NOT_IMPLEMENTED",
					"WriteStatus", "NOT_IMPLEMENTED");
		case "GetPositionInfo":
			return args("Track", uri.isEmpty() ? "0" : "1", "TrackDuration", time(durationMs), "TrackMetaData", metaData, "TrackURI", uri,
					"RelTime", time(positionMs), "AbsTime", time(positionMs), "RelCount", "2147483647", "AbsCount", "2147483647");
		default:
			return args("StoppedReason", stoppedReason, "StoppedReasonData", "");
		}
	}

	private Map<String, String> rendering(String action, Map<String, String> in) throws UpnpError {
		if (!"Master".equals(in.get("Channel").trim()))
			throw new UpnpError(402, "Invalid Args");
		switch (action) {
		case "GetVolume":
			return args("CurrentVolume", String.valueOf(volume));
		case "GetMute":
			return args("CurrentMute", mute ? "1" : "0");
		case "SetVolume":
			try {
				int v = Integer.parseInt(in.get("DesiredVolume").trim());
				if (v < 0 || v > 100)
					throw new NumberFormatException();
				volume = v;
			} catch (NumberFormatException e) {
				throw new UpnpError(402, "Invalid Args");
			}
			changed("RenderingControl", renderingState());
			return args();
		default:
			String m = in.get("DesiredMute").trim();
			if (m.equals("1") || m.equalsIgnoreCase("true"))
				mute = true;
			else if (m.equals("0") || m.equalsIgnoreCase("false"))
				mute = false;
			else
				throw new UpnpError(402, "Invalid Args");
			changed("RenderingControl", renderingState());
			return args();
		}
	}

	private void setUri(String newUri, String newMetaData) throws UpnpError {
		File file = null;
		try {
			if (!newUri.startsWith("http://"))
				throw new UpnpError(716, "Resource not found");
			HttpURLConnection c = (HttpURLConnection) new URL(newUri).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			c.setRequestProperty("User-Agent", "OrbitShareStandIn DMR/1.0");
			fetchedUrl = newUri;
			fetchStatus = c.getResponseCode();
			if (fetchStatus / 100 != 2)
				throw new UpnpError(716, "Resource not found");
			// The whole resource is downloaded once, at SetAVTransportURI time, only to count
			// bytes and find the duration, and the copy is deleted at once. Nothing is rendered
			// and nothing is fetched again on Play, whereas a real renderer reads the media while
			// it plays.
			file = File.createTempFile("dmr", ".media");
			try (InputStream in = c.getInputStream()) {
				fetchedBytes = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			long duration = parseTime(attribute(newMetaData, "duration"));
			durationMs = duration > 0 ? duration : probeDuration(file);
		} catch (UpnpError e) {
			throw e;
		} catch (Exception e) {
			throw new UpnpError(716, "Resource not found");
		} finally {
			if (file != null)
				file.delete();
		}
		log("fetched " + newUri + ": " + fetchedBytes + " bytes, duration " + time(durationMs));
		uri = newUri;
		metaData = newMetaData == null ? "" : newMetaData;
		positionMs = 0;
		stoppedReason = "";
		transport("STOPPED");
	}

	private void seek(String unit, String target) throws UpnpError {
		if (uri.isEmpty())
			throw new UpnpError(701, "Transition not available");
		if (!unit.equals("REL_TIME") && !unit.equals("ABS_TIME"))
			throw new UpnpError(710, "Seek mode not supported");
		long ms = parseTime(target);
		if (ms < 0 || (durationMs >= 0 && ms > durationMs))
			throw new UpnpError(711, "Illegal seek target");
		positionMs = ms;
		playingSince = System.nanoTime();
		changed("AVTransport", lastChange("RelativeTimePosition", time(positionMs)));
	}

	/** Moves the play position on by the time spent playing; the end of the media stops it */
	private void advance() {
		if (!state.equals("PLAYING"))
			return;
		long now = System.nanoTime();
		positionMs += TimeUnit.NANOSECONDS.toMillis(now - playingSince);
		playingSince = now;
		if (durationMs >= 0 && positionMs >= durationMs) {
			positionMs = 0;
			stoppedReason = "END_OF_MEDIA";
			transport("STOPPED");
		}
	}

	private void transport(String newState) {
		state = newState;
		log("state " + state + (uri.isEmpty() ? "" : " " + uri));
		changed("AVTransport", avtState());
	}

	@Override
	protected synchronized Map<String, String> eventedState(String service) {
		if (service.equals("AVTransport"))
			return avtState();
		if (service.equals("RenderingControl"))
			return renderingState();
		return args("SourceProtocolInfo", "", "SinkProtocolInfo", sink(), "CurrentConnectionIDs", "0");
	}

	private Map<String, String> avtState() {
		// This LastChange carries only TransportState, AVTransportURI and CurrentTrackDuration,
		// whereas the AVTransport service defines many more evented state variables for it.
		return args("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\"><TransportState val=\"" + state
				+ "\"/><AVTransportURI val=\"" + esc(uri) + "\"/><CurrentTrackDuration val=\"" + time(durationMs) + "\"/></InstanceID></Event>");
	}

	private Map<String, String> lastChange(String name, String value) {
		return args("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\"><" + name + " val=\"" + esc(value)
				+ "\"/></InstanceID></Event>");
	}

	private Map<String, String> renderingState() {
		return args("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\"><Volume channel=\"Master\" val=\""
				+ volume + "\"/><Mute channel=\"Master\" val=\"" + (mute ? "1" : "0") + "\"/></InstanceID></Event>");
	}

	private static String attribute(String didl, String name) {
		if (didl == null)
			return "";
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(didl);
		return m.find() ? m.group(1) : "";
	}

	/** "h:mm:ss[.fff]" in milliseconds, -1 when it is not a time */
	static long parseTime(String value) {
		Matcher m = Pattern.compile("(\\d+):([0-5]?\\d):([0-5]?\\d)(?:\\.(\\d{1,3}))?").matcher(value == null ? "" : value.trim());
		if (!m.matches())
			return -1;
		long ms = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 1000;
		if (m.group(4) != null)
			ms += Long.parseLong((m.group(4) + "00").substring(0, 3));
		return ms;
	}

	static String time(long ms) {
		if (ms < 0)
			return "NOT_IMPLEMENTED";
		long s = ms / 1000;
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	private static long probeDuration(File file) {
		try {
			Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getPath())
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes()).trim();
			p.waitFor(10, TimeUnit.SECONDS);
			return (long) (Double.parseDouble(out) * 1000);
		} catch (Exception e) {
			return -1;
		}
	}

	public synchronized String getState() {
		advance();
		return state;
	}

	public synchronized long getPositionMs() {
		advance();
		return positionMs;
	}

	public synchronized int getVolume() {
		return volume;
	}

	public synchronized boolean isMute() {
		return mute;
	}
}
