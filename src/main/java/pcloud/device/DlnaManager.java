/*
 * Keeps one process-wide controller that finds media renderers and media servers on the network
 * and drives playback on a chosen renderer through AV transport and rendering-control actions.
 * Each renderer id maps to a Playlist queue. The play methods take an item from that queue, turn
 * it into a play URL plus DIDL metadata, and hand both to playUri, which loads, starts and unmutes
 * the renderer. While a queue item is being sent the queue is locked, and getPlaybackInfo reports
 * that window as TRANSITIONING; it also compares the renderer's current URI with the URL rebuilt
 * from the queue. A network address change resets both discovery handlers.
 */
package pcloud.device;

import app.upnp.Argument;
import app.upnp.Direction;
import app.upnp.DeviceXmlParser;
import app.upnp.Service;
import app.upnp.ServiceType;
import app.upnp.ActionResponse;
import app.upnp.Device;
import app.upnp.UpnpException;
import app.media.renderer.ProtocolInfoHandler;
import app.media.renderer.CapabilitiesHandler;
import app.av.service.ChannelConstants;
import app.av.service.ServiceConstants;
import app.av.service.action.AvTransportService;
import app.av.service.action.RenderingControlService;
import app.didl.MediaObject;
import app.upnp2.Folder;
import app.browse.PropertyFilter;
import link.util.settings.LinkSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.media.DidlItem;
import pcloud.media.Playlist;
import pcloud.media.SourceType;

import sconnect.system.AddressChangedObserver;
import sconnect.system.NetworkAddress;

public class DlnaManager implements AddressChangedObserver {

	static Logger log = LoggerFactory.getLogger(DlnaManager.class);
	
	/**
	 * Created eagerly when the class initialises, so the first use of any static member, such as
	 * buildPlayUrl, already runs the constructor's discovery setup.
	 */
	private static final DlnaManager INSTANCE = new DlnaManager();

	private ProtocolInfoHandler dmrControl;
	private CapabilitiesHandler dmsControl;
	/**
	 * Maps a renderer id, the endpoint passed to the play methods, to its Playlist; Hashtable
	 * rejects null keys and values, and putQueue skips nulls before storing.
	 */
	private Hashtable queues = new Hashtable();
	/**
	 * Default value, replaced in the constructor by one built from the local host name.
	 */
	private String userAgent = "SEC_HHP_[PC] Media Share/1.0";
	
	/**
	 * Plain holders written only by setState and the constructor, and read only through their
	 * getters.
	 */
	private boolean enabled;
	private String deviceName;
	private String deviceId;
	
	/**
	 * Returns the holders to disabled with an empty name and id.
	 */
	public final void reset() {
		setState(false, "", "");
	}
	public final void setState(boolean enabled, String deviceName, String deviceId) {
		this.enabled = enabled;
		this.deviceName = deviceName;
		this.deviceId = deviceId;
	}
	public final boolean isEnabled() {
		return this.enabled;
	}
	public final String getDeviceName() {
		return this.deviceName;
	}
	public final String getDeviceId() {
		return this.deviceId;
	}
	
	/**
	 * Tokens registered through addToken; a list, so duplicates are kept and containsToken is a
	 * linear scan.
	 */
	private ArrayList tokens = new ArrayList();

	public static DlnaManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Builds the user agent, starts both discovery handlers with their discovered and left
	 * listeners, then subscribes to address changes; any exception is only logged, so handlers
	 * created after the failing step stay null.
	 */
	private DlnaManager() {	
		enabled = false;
		deviceName = "";
		deviceId = "";
		try {
			this.userAgent = new StringBuilder().append("SEC_HHP_[PC]").append(InetAddress.getLocalHost().getHostName()).append("/1.0").toString();
			// Each UTF-8 byte is appended as its own char, so the string holds one char per
			// encoded byte; an ASCII host name comes through unchanged.
			byte[] t = this.userAgent.getBytes("UTF-8");
			StringBuilder ua = new StringBuilder();
			byte[] bytes;
			int j = (bytes = t).length;
			for (int i = 0; i < j; i++) {
				byte b = bytes[i];
				ua.append((char) b);
			}
			this.userAgent = ua.toString();
			
			dmrControl = new ProtocolInfoHandler(userAgent);			
			// The listeners only log, and the left listeners also finalize the departed device.
			dmrControl.discovered.addListener(new DmrDiscoveredListener(this));
			dmrControl.left.addListener(new DmrLeftListener(this));	
			dmrControl.start();
			
			dmsControl = new CapabilitiesHandler(userAgent);;
			dmsControl.discovered.addListener(new DmsDiscoveredListener(this));
			dmsControl.left.addListener(new DmsLeftListener(this));
			dmsControl.start();

			// From here on, addressChanged resets both handlers whenever the local address
			// changes.
			NetworkAddress.getInstance().addObserver(this);

			log.info("AllShareManager Created");
		} catch (Exception e) {
			log.error(new StringBuilder().append("Fail to Allshare instance!:").append(e.getMessage()).toString());
		}
	}

	/**
	 * Resolves the local host name to its address, or returns null when it cannot be resolved; the
	 * URL builders then produce an empty string.
	 */
	public static String getLocalHostAddress() {
		
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			return localHost.getHostAddress();		
		} catch (UnknownHostException e) {		
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Asks the renderer handler to search again; listDmrs and findDmr read the devices it keeps.
	 */
	public final void startDmrControl() {
		dmrControl.search();
	}

	public final void startDmsControl() {
		dmsControl.search();
	}

	/**
	 * Casts the handler's device to Folder; among the methods here, only getPlaybackInfo checks
	 * the result for null.
	 */
	public final Folder findDmr(String deviceId) {		
		return (Folder)dmrControl.findDevice(deviceId);		
	}
	
	public final boolean hasDmr(String deviceId) {
		return dmrControl.hasDevice(deviceId);
	}

	public final PropertyFilter findDms(String deviceId) {
		return (PropertyFilter)dmsControl.findDevice(deviceId);
	}
	
	/**
	 * Falls back to the shared Playlist.current when no queue is stored for the key, so every
	 * renderer without its own queue shares that one.
	 */
	public final Playlist getQueue(String statusKey) {
		if(queues.containsKey(statusKey))
			return (Playlist)queues.get(statusKey);
		else 
			return Playlist.current;
	}
	/**
	 * Null keys or queues are ignored; an existing entry is replaced.
	 */
	public final void putQueue(String statusKey, Playlist newQueue) {
		if (statusKey != null && newQueue != null) {
			if(queues.containsKey(statusKey)) queues.remove(statusKey);
			queues.put(statusKey, newQueue);						
		}
	}
	
	/**
	 * Advances the renderer's queue and plays the new item; the lock is held only while playMedia
	 * runs and is released on both the success and the failure path, so getPlaybackInfo stops
	 * reporting TRANSITIONING.
	 */
	public final String playNext(String deviceId) {
		Folder dmrDevice = findDmr(deviceId);		
		Playlist activeList = getQueue(deviceId);
		
		DidlItem nextItem = (DidlItem)activeList.next();
	
		// A null next item throws a code-100 UpnpException before the lock is taken.
		if(nextItem == null) throw UpnpException.create(100, "No Item To Play");
		activeList.setLocked(true);
		String result;
		try {
			result = playMedia(activeList.getSource(), nextItem, deviceId);
		}catch(Exception e) {
			activeList.setLocked(false);
			throw e;
		}
		
		activeList.setLocked(false);
		return result;
	}
	
	/**
	 * Same as playNext, but stepping backwards, with the same locking.
	 */
	public final String playPrevious(String deviceId) {
		Folder dmrDevice = findDmr(deviceId);		
		Playlist activeList = getQueue(deviceId);
		
		DidlItem prevItem = (DidlItem)activeList.previous();
	
		if(prevItem == null) throw UpnpException.create(100, "No Item To Play");
		activeList.setLocked(true);
		String result;
		try {
			result = playMedia(activeList.getSource(), prevItem, deviceId);
		}catch(Exception e) {
			activeList.setLocked(false);
			throw e;
		}
		
		activeList.setLocked(false);
		return result;
	}
	
	/**
	 * Stores the queue for the endpoint, replacing any earlier one, and plays its current item
	 * without locking the queue.
	 */
	public final String playQueue(String endPoint, Playlist queue) {
		queues.put(endPoint, queue);
		DidlItem item = (DidlItem)queue.getCurrent();
		if(item == null) throw UpnpException.create(100, "No Item To Play");
		return playMedia(queue.getSource(), item, endPoint);
	}
	
	/**
	 * Moves the queue index to the chosen item before playing it, so the queue's current item
	 * matches what is played; unknown ids are ignored and the play result is discarded.
	 */
	public final void playItem(String endPoint, String itemId) {
		Folder dmrDevice = findDmr(endPoint);
		Playlist q = getQueue(endPoint);
		

		if(q == null) return;
		
		DidlItem selectedItem = (DidlItem)q.findById(itemId);
		if(selectedItem == null) return;
		
		q.setIndex(q.getItems().indexOf(selectedItem));
		playMedia(q.getSource(), selectedItem, endPoint);
	}
	/**
	 * Loads the URI only when the renderer is not already paused on it. Any other state, an
	 * unreadable state (left as ""), or a paused renderer holding a different URI sets
	 * dmrStateChange. For example, PAUSED_PLAYBACK with CurrentURI equal to uri, ignoring case,
	 * skips pause, load and unmute and only resumes play. Every Throwable, checked ones included,
	 * leaves through sneakyThrow unchanged.
	 */
	public final String playUri(String deviceId, String uri, String metaData) {
		try{		
			Folder dmrDevice = findDmr(deviceId);
		 
			ActionResponse dmrTransportAction =  AvTransportService.getTransportInfo(dmrDevice, 0);	
			String dmrState = "";
			boolean dmrStateChange = false;
			try {
				dmrState = dmrTransportAction.getArgument("CurrentTransportState").getValue();
		         dmrState = dmrState.toUpperCase();
		         log.info(new StringBuilder().append("DMR state - ").append(dmrState).toString());
		         
		     }catch(Exception e) {
		         log.error(e.getMessage(), e);
		     }
		     
			if(!dmrState.equals("PAUSED_PLAYBACK")) {
				dmrStateChange = true;
			}else {				
				ActionResponse dmrMediaAction = AvTransportService.getMediaInfo(dmrDevice, 0);							
				String playPref = dmrMediaAction.getArgument("CurrentURI").getValue();
								
				if(!playPref.equalsIgnoreCase(uri))	dmrStateChange = true;						
			}
			
			if(dmrStateChange) {
				 try {
					 // Pausing before the load is best effort; a failure is only logged.
					 AvTransportService.pause(dmrDevice, 0);
				 }catch(UpnpException e) {
					 log.error(e.getMessage(), e);
				 }
				 
				 try {
					 dmrTransportAction = AvTransportService.setAvTransportUri(dmrDevice, 0, uri, metaData);						
				 }catch(UpnpException e) {					
					log.error(new StringBuilder().append("Error Code = ").append(e.getErrorCode()).toString());
					log.error(e.getMessage(), e);
					
					// Up to three more attempts, each after a 500 ms wait and a fresh pause,
					// stopping at the first SetAVTransportURIResponse.
					for(int i=0; i < 3; i++) {
						try {
							Thread.sleep(500);
							
							AvTransportService.pause(dmrDevice, 0);
							
							dmrTransportAction = AvTransportService.setAvTransportUri(dmrDevice, 0, uri, metaData);
							
							if(dmrTransportAction.getName().equalsIgnoreCase("SetAVTransportURIResponse")) break;	
						}catch(Exception ee) {
							log.error(ee.getMessage(), ee);
						}
					}
				}
			
				// If every load attempt failed, dmrTransportAction still holds the earlier
				// transport-info response, and this name check decides whether to throw.
				if(!dmrTransportAction.getName().equalsIgnoreCase("SetAVTransportURIResponse")) {
					throw new Exception(new StringBuilder("Fail to SetAVTransportURI: ").append(dmrTransportAction.getName()).toString());
				}
			}

			try{
				// Play is retried once after 500 ms; a second failure propagates.
				AvTransportService.play(dmrDevice, 0, 1);
			}catch(UpnpException e) {
				 log.error(e.getMessage(), e);
				 Thread.sleep(500);
				 
				 AvTransportService.play(dmrDevice, 0, 1);
			}
			
			// Only after a fresh load is the renderer unmuted: a CurrentMute of "1" triggers
			// setMute false, and a failure retries setMute up to three times at 1 s intervals.
			if(dmrStateChange){		
				try{
					String muteStr = "";					
					ActionResponse getMuteAction = RenderingControlService.getMute(dmrDevice, 0, ServiceConstants.DEFAULT_CHANNEL);
					if(getMuteAction != null) muteStr = getMuteAction.getArgument("CurrentMute").getValue();
				
					if(!muteStr.isEmpty()) {
						if(muteStr.equals("1")) RenderingControlService.setMute(dmrDevice, 0, ServiceConstants.DEFAULT_CHANNEL, false);						
					}
				}catch(UpnpException e) {
					log.error(e.getMessage(), e);
					log.error(new StringBuilder().append("Error Code = ").append(e.getErrorCode()).toString());
					
					for(int i=0; i < 3; i++) {
						try {
							Thread.sleep(1000);							
							 dmrTransportAction = RenderingControlService.setMute(dmrDevice, 0, ServiceConstants.DEFAULT_CHANNEL, false);
							if(dmrTransportAction.getName().equalsIgnoreCase("SetMuteResponse")) break;
						}catch(Exception ee) {
							log.error(ee.getMessage(), ee);
						}
					}
				}					
			}			
			
			// This constant is what playNext, playPrevious and playQueue return on success.
			return "OK";
		}catch(Throwable thrown){
			throw sneakyThrow(thrown);
		}
	}
	
	
	/**
	 * Builds the play URL and DIDL metadata for the item and delegates to playUri; a null item
	 * returns a fixed error-code string without contacting the renderer.
	 */
	private String playMedia(SourceType source, DidlItem item, String endPoint) {		
		if(item != null) {
			String uri = buildPlayUrl(source, item);
			String metaData = item.toDidlXml(uri, source);			
			
			log.info(new StringBuilder().append("Play URL : ").append(uri).toString());
			log.info(new StringBuilder().append("MetaData : ").append(metaData).toString());
			item.getBookmark();
			
			return playUri(endPoint, uri, metaData);			
		}else {
			return "-708302";
		}		
	}
	
	public static String buildPlayUrl(SourceType source, DidlItem item) {
		String playURL = "";
		try {
			if(item == null) return playURL;
			
			String itemURL = item.getContentUrl();
			String hostAddr = getLocalHostAddress();
			
			if(source == SourceType.DMS) {
				playURL = itemURL;
			}else if(hostAddr != null){
				if (source == SourceType.STORAGE){
					playURL = String.format("http://%s:%s/%s", hostAddr, 16720, itemURL);
				}else{
					
					// Local items are addressed by their location rather than their content URL.
					if(source == SourceType.LOCAL) {
						playURL = String.format("http://%s:%s/contents/AllShare/local/%s", hostAddr, 16720, item.getLocation());	
					}else {
						// Remaining sources keep absolute http URLs and place relative ones under
						// the remote content path.
						if(itemURL.startsWith("http://")) {
							playURL = itemURL;
						}else { 					
							playURL = String.format("http://%s:%s/contents/AllShare/remote/%s", hostAddr, 16720, itemURL);
						}
					}			
				}
			}else{			
				log.info("hostAddr is null");
			}
		}catch(Exception e) {			
		}
		return playURL;
	}
	
	/**
	 * Same scheme as buildPlayUrl but built from the item's second description, with LOCAL and
	 * STORAGE both placed directly under the host root; failures yield an empty string.
	 */
	public static String buildAccessUrl(SourceType source, DidlItem item) {
		String accessURL = "";
		if(item == null) return accessURL;
		
		try {
			String itemURL = item.getDescription2();
			
			if(source == SourceType.DMS) {
				accessURL = itemURL;
			}else {
				String hostAddr = getLocalHostAddress();
				if(hostAddr != null){
					if (source == SourceType.STORAGE){
						accessURL = String.format("http://%s:%s/%s", hostAddr, 16720, itemURL);
					}else{						
						if(source == SourceType.LOCAL) {
							accessURL = String.format("http://%s:%s/%s", hostAddr, 16720, itemURL);	
						}else {
							if(itemURL.startsWith("http://")) {
								accessURL = itemURL;
							}else {					
								accessURL = String.format("http://%s:%s/contents/AllShare/remote/%s", hostAddr, 16720, itemURL);
							}
						}
					}
				}
			}
		}catch(Exception e) {			
		}
		return accessURL;
	}
	
	/**
	 * Chooses the caption URL by source: none for STORAGE, the item's own caption URL for servers,
	 * otherwise mapped onto this host like the play URL. The result is logged before returning,
	 * except when the host cannot be resolved.
	 */
	public static String buildCaptionUrl(SourceType source, DidlItem item) {
		String result = "";
		if(item != null) {
			try {
				String uri = item.getCaptionUrl();
				
				if (source == SourceType.STORAGE){
					result = "";
				}else if(source == SourceType.DMS){
					result = item.getCaptionUrl();
				}else{
					String host = getLocalHostAddress();
					if(host == null) return "";
					
					
					if(source == SourceType.LOCAL) {
						result = String.format("http://%s:%s/%s", host, 16720, uri);	
					}else {	
						if(uri.startsWith("http://")) {
							result = uri;
						}else {
							result = String.format("http://%s:%s/contents/AllShare/remote/%s", host, 16720, uri);
						}
					}
				}
			}catch(Exception e) {			
			}
		}
		log.error(new StringBuilder().append("makeCaptionInfo- uri : ").append(result).toString());
		return result;
	}

	public final void pauseTransport(String deviceId) {

		Folder dmrDevice = findDmr(deviceId);
		AvTransportService.pause(dmrDevice, 0);
	}

	public final void stopTransport(String deviceId) {

		Folder dmrDevice = findDmr(deviceId);
		AvTransportService.stop(dmrDevice, 0);
	}

	/**
	 * value is whole seconds as text, converted to milliseconds for formatDuration, so "90" seeks
	 * to 90000 ms; non-numeric text makes parseInt throw.
	 */
	public final void seek(String deviceId, String value) {
		Folder dmrDevice = findDmr(deviceId);

		AvTransportService.seek(dmrDevice, 0,
				ChannelConstants.SEEK_UNIT, 
				MediaObject.formatDuration(Integer.parseInt(value) * 1000));
	}

	/**
	 * Volume and mute act on the default channel of instance 0, as every other renderer call in
	 * this class does.
	 */
	public final void setVolume(String deviceId, int volume) {
		Folder dmrDevice = findDmr(deviceId);
		RenderingControlService.setVolume(dmrDevice,
				0, ServiceConstants.DEFAULT_CHANNEL, volume);
	}

	public final void setMute(String deviceId, boolean isEnable) {
		Folder dmrDevice = findDmr(deviceId);
		RenderingControlService.setMute(dmrDevice,
				0, ServiceConstants.DEFAULT_CHANNEL, isEnable);
	}

	// Converts "h:mm:ss[.fraction]" into whole seconds.
	private static long parseTimeToSeconds(String retiriveStr) {
		// This literal maps to zero.
		if (retiriveStr.equals("NOT_IMPLEMENTED"))
			return 0L;

		// Drops any fractional part, so "1:02:03.5" becomes "1:02:03".
		String[] frameSplitsStr = retiriveStr.split("\\.");
		if (frameSplitsStr.length > 1)
			retiriveStr = frameSplitsStr[0];

		String[] timesStr = retiriveStr.split(":");
		if (timesStr.length > 0) {
			// The first field is weighted by 60^(fields-1): for 1:02:03 the loop adds 3600 + 120 +
			// 3 = 3723.
			int scale = (int) Math.pow(60.0D, timesStr.length - 1);

			long durationSec = 0L;
			try {
				for (int idx = 0; idx < timesStr.length; idx++) {
					durationSec += Integer.parseInt(timesStr[idx]) * scale;
					scale /= 60;
				}
				return durationSec;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return 0L;
	}

	/**
	 * Polls the renderer and folds transport, position, mute and volume into one RendererStatus; a
	 * renderer that cannot be found reports EXIT without any action being sent.
	 */
	public final RendererStatus getPlaybackInfo(String deviceId) {
		RendererStatus playbackInfo = new RendererStatus();
		
		Folder dmrDevice = findDmr(deviceId);
		if (dmrDevice == null) {
			playbackInfo.state = "EXIT";
			return playbackInfo;
		}

		ActionResponse dmrAction;
		String AVTransferDuration = "", AVTransferRelTime = "";

		dmrAction = AvTransportService.getPositionInfo(dmrDevice, 0);
		// Both times are converted to whole seconds and stored as strings.
		AVTransferDuration = String.valueOf(parseTimeToSeconds(dmrAction.getArgument("TrackDuration").getValue()));
		AVTransferRelTime = String.valueOf(parseTimeToSeconds(dmrAction.getArgument("RelTime").getValue()));
		
		// The track number stays 1 when the argument is missing or not a number.
		int trackNumber = 1;
		try{
			trackNumber = Integer.valueOf(dmrAction.getArgument("Track").getValue());
		}catch(Exception e) {			
		}

		String CurrentTransportState = "";
		Playlist activeList = (Playlist) getQueue(deviceId);
		
		// While playNext or playPrevious holds the lock, the device is not asked and TRANSITIONING
		// is reported.
		if(activeList.isLocked()) {
			CurrentTransportState = "TRANSITIONING";
		}else {
			log.error("GET TransportInfo Called") ;
			dmrAction = AvTransportService.getTransportInfo(dmrDevice, 0);	
			if (dmrAction != null) {
				try {
					CurrentTransportState = dmrAction.getArgument("CurrentTransportState").getValue();
				}catch(Exception e) {
					
				}
			} else {
				log.info("CurrentTransPort Info is null !");
			}
		}

		String stoppedReason = "";
		// get Stopped Reason if DMR is on Stop state
		if (CurrentTransportState != null && CurrentTransportState.equalsIgnoreCase("STOPPED")) {
			// The stopped reason comes from an extension action that AvTransportService does not
			// wrap. It is built by hand with InstanceID 0 and invoked on the AVTransport service,
			// and a Fault response is rethrown as UpnpException.
			if (DeviceXmlParser.isActionSupported(dmrDevice, "X_GetStoppedReason")) {
				ArrayList argList = new ArrayList();
				argList.add(Argument.create("InstanceID", Direction.In, Integer.valueOf(0)));

				ActionResponse action = new ActionResponse("X_GetStoppedReason", argList);

				Service proxy = dmrDevice.getService(ServiceType.AVTransport);
				dmrAction = proxy.invoke(action, dmrDevice.getUrl());

				if (dmrAction.getName().equalsIgnoreCase("Fault")) {
					throw UpnpException.create(dmrAction.getArgument("FaultCode").getValue(), dmrAction.getArgument("detail").getValue());
				} else {
					stoppedReason = String.valueOf(dmrAction.getArgument("StoppedReason").getValue());
					// Empty reasons and the literal "null" are both normalised to EMPTY.
					if (stoppedReason.isEmpty() || stoppedReason.equalsIgnoreCase("null"))
					{
						stoppedReason = "EMPTY";
					}
					playbackInfo.stoppedReason = stoppedReason;
				}
			} else {
				// An unsupported action, like any state other than STOPPED, reports NOT_SUPPORTED.
				playbackInfo.stoppedReason = "NOT_SUPPORTED";
			}
		} else {
			playbackInfo.stoppedReason = "NOT_SUPPORTED";
		}
		
		String CurrentURI = "";
		
		// CurrentURI is fetched only while playing, for the comparison below.
		if (CurrentTransportState != null && CurrentTransportState.equalsIgnoreCase("PLAYING")) {		
			dmrAction = AvTransportService.getMediaInfo(dmrDevice, 0);
			
			if(dmrAction != null) {
				try {
					CurrentURI = dmrAction.getArgument("CurrentURI").getValue();
				} catch (Exception e) {
				}
			}else {
				log.info("MediaInfo is null !" );
			}
		}
		
		String mute = "";
		dmrAction = RenderingControlService.getMute(dmrDevice, 0, ServiceConstants.DEFAULT_CHANNEL);
		if (dmrAction != null) {
			mute = dmrAction.getArgument("CurrentMute").getValue();
		} else {
			log.info("CurrentMute is null !");
		}

		String volume = "";
		dmrAction = RenderingControlService.getVolume(dmrDevice, 0,
				ServiceConstants.DEFAULT_CHANNEL);
		if (dmrAction != null) {
			volume = dmrAction.getArgument("CurrentVolume").getValue();
		} else {
			log.info("CurrentVolume is null" );
		}

		playbackInfo.duration = AVTransferDuration;
		playbackInfo.relTime = AVTransferRelTime;
		playbackInfo.trackNumber = trackNumber;
		
		DidlItem curItem = (DidlItem)activeList.getCurrent();
		// Rebuilt exactly as playMedia built it. A PLAYING renderer whose URI differs from this
		// URL, ignoring case, is reported as STOPPED with reason EMPTY, and an empty state as
		// EXIT.
		String livePlayUrl = DlnaManager.buildPlayUrl(activeList.getSource(), curItem);	
		if (CurrentTransportState != null && !CurrentTransportState.isEmpty()) {
			if(CurrentTransportState.equalsIgnoreCase("PLAYING") && !CurrentURI.equalsIgnoreCase(livePlayUrl)) {
				playbackInfo.state = "STOPPED";
				playbackInfo.stoppedReason = "EMPTY";
			}else {
				playbackInfo.state = CurrentTransportState;
			}			
		}else {
			playbackInfo.state = "EXIT";
		}
		
		// Only "1" means muted; anything else, empty included, reports false.
		playbackInfo.mute = mute.equals("1") ? "true" : "false";
		playbackInfo.volume = volume;
		
		log.debug(playbackInfo.toString());

		return playbackInfo;
	}

	public final ArrayList listDmrs() {
		return dmrControl.getDevices();
	}

	/**
	 * With a host setting present, the devices are gathered into a new list; otherwise the
	 * handler's list is returned as it is.
	 */
	public final ArrayList listDmsDevices() {
		String host = LinkSettings.getInstance().getHost();
		ArrayList listDmsDevices = new ArrayList();
		if (host != null && !host.isEmpty()) {
			ArrayList dmses = dmsControl.getDevices();
			for (Device upnpDeviceInfo : (ArrayList<Device>) dmses) {
				Object info = upnpDeviceInfo;
				listDmsDevices.add((Device) info);
			}
		} else {
			listDmsDevices = dmsControl.getDevices();
		}
		return listDmsDevices;
	}

	/**
	 * The device must be known to the server handler, because its name is read for the log before
	 * removal.
	 */
	public final void removeDevice(String URN) {
		PropertyFilter device = findDms(URN);
		log.info(new StringBuilder().append("[AllShareManager] Remove device: ").append(device.getName()).toString());
		dmsControl.removeDevice(URN);
	}

	public final boolean containsToken(String token) {
		return tokens.contains(token);
	}

	public final void addToken(String token) {
		tokens.add(token);
	}

	public final void clearTokens() {
		tokens.clear();
	}

	/**
	 * Called by NetworkAddress through the subscription made in the constructor; both discovery
	 * handlers are reset.
	 */
	public void addressChanged() {
		log.info("Reset DLNA.");
		dmrControl.reset();
		dmsControl.reset();
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
