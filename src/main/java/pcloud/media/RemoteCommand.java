/*
 * Holds one remote command row as a DIDL item. The superclass reads the common fields first, and
 * then this class reads the number, command text, peer id and hash. The title accessors read and
 * write the hash, and the peer id accessors use this class's own field.
 */
package pcloud.media;

import pcloud.dao.TypedMap;

public final class RemoteCommand extends DidlItem {
	private int number;
	private String command, peerId, hash;
	
	public RemoteCommand(String id, TypedMap from) {
		super(id, from);
		this.number = from.getDecimal("No").intValue();
		this.command = from.getString("Command");
		this.peerId = from.getString("PeerId");
		this.hash = from.getString("Hash");
		from.getString("MediaType");
	}
	
	public final int getNumber() {
        return this.number;
    }
    
    public final String getCommand() {
        return this.command;
    }
    
    @Override
    public final String getPeerId() {
        return this.peerId;
    }
    
    @Override
    public final void setPeerId(final String peerId) {
        this.peerId = peerId;
    }
    
    @Override
    public final String getTitle() {
        return this.hash;
    }
    
    @Override
    public final void setTitle(final String hash) {
        this.hash = hash;
    }
	
}
