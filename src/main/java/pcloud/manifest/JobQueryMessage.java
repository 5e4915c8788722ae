/*
 * A JOBQUERY message with no fields; the inherited parse accepts any input.
 */
package pcloud.manifest;

public final class JobQueryMessage extends Message 
{
	public JobQueryMessage()
	{
		this.type = "JOBQUERY";
	}
}
