package pcloud.media;

import com.ibm.icu.text.SimpleDateFormat;

import java.util.Date;

import pcloud.dao.TypedMap;

/*
 * 
 * Defines a single item of content with a peer, location, type, title,
 *  description, subtitle, child count and size. 
 * 
 */
public abstract class MediaItem {
	public String rowNum =null;

	protected String id =null;
	protected String peerId =null;
	protected String location =null;
	private String title = null;
	/**
	 * The type stays Unknown until a subclass calls setType.
	 */
	private MediaType type = MediaType.Unknown;
	/**
	 * The description and subtitle default to "" rather than null, so callers can use them without
	 * a null check.
	 */
	private String description = "";
	protected String subtitle = "";
	private int  childCount = 0;
	private long size = 0;

	public MediaItem() {
		
	}
	
	/**
	 * Create a MediaItem object from a TypedMap node containing item metadata.
	 * 
	 * @param tempId
	 *            String containing the item id from the device.
	 * @param li
	 *            TypedMap or <Key,Value> element containing item metadata.
	 */
	public MediaItem(String tempId, TypedMap li) {
		this(tempId, li, (byte) 0);
	}
	
	/**
	 * Only id, rowNum and peerId are set here; subclasses fill the location, title and type from
	 * the same map.
	 */
	public MediaItem(String tempId, TypedMap li, byte nested_flg) {
		id = tempId;
		rowNum = li.getString("__rownum");
		setPeerId(li.getString("PeerId"));
	
        try {
                // Creation date and time
                SimpleDateFormat sdz=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date=sdz.parse(li.getString("Date"));
                long ms=date.getTime();
                
        } catch (Exception e) {
        
        }   
	}
	
	public String getPeerId() {
		return peerId;
	}
	
	public void setPeerId(String tempId) {
		peerId=tempId;
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String tempId) {	
		location=tempId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String tempId) {	
		title=tempId;
	}
	
	public final MediaType getType(){
		return this.type;
	}
	
	public final void setType(MediaType tempType){
		this.type = tempType;
	}
	
	public final String getDescription(){
		return this.description;
	}
	
	public final void setDescription(String tempDesc){
		this.description = tempDesc;
	}
	
	public final String getSubtitle(){
		return this.subtitle;
	}
	
	public final void setSubtitle(String tempSubtitle){		
		this.subtitle = tempSubtitle;
	}
	
	public final int getChildCount(){
		return this.childCount;
	}
	
	public final void setChildCount(int tempChildCount){
		this.childCount = tempChildCount;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
