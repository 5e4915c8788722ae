/*
 * A TRXBYE message with no fields; the inherited parse accepts any input.
 */
package pcloud.manifest;

public final class TrxByeMessage extends Message
{
	public TrxByeMessage()
	{ 
		this.type = "TRXBYE"; 
	}
}
