/*
 * Holds a renderer's playback status as plain mutable public fields with default values, and
 * formats them into a single line for logging.
 */
package pcloud.device;

final public class RendererStatus {
	public String duration = "0", relTime = "0";
	public int trackNumber = 0;
	public String state = "";
	public String mute = "false";
	public String volume = "0";
	public String stoppedReason = "";

	/**
	 * The built string begins "DMR Status: , duration : ..." and leaves out trackNumber.
	 */
	public final String toString() {
		StringBuilder buf = new StringBuilder();

		buf.append("DMR Status: ");
		buf.append(", duration : " + duration);
		buf.append(", relTime : " + relTime);
		buf.append(", state : " + state);
		buf.append(", mute : " + mute);
		buf.append(", volume : " + volume);
		buf.append(", stoppedReason : " + stoppedReason);

		return buf.toString();
	}
}
