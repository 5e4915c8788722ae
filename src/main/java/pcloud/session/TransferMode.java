package pcloud.session;

/**
 * @className TransferMode.java
 * @description This enum defines the transfer modes of a SessionQueue
 */
public enum TransferMode
{
	/**
	 * Device to device upload
	 */
	D2D_UPLOAD, 
	/**
	 * Device to device save
	 */
	D2D_SAVE,
	
}
