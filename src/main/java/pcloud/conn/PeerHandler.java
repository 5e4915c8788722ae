/*
 * Callback that processes a peer record with a value and type character.
 */
package pcloud.conn;

import com.solvalor.seclib.PeerInfo;

public abstract interface PeerHandler
{
	public abstract int handle(PeerInfo peerInfo, int value, char type);
}
