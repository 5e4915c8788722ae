package com.sec.allshare.local;

/**
 * The Class ScanningInfo is used to get Scanning information.
 */
public abstract class ScanningInfo {
	
	
	/**
	 * Protected so only subclasses construct it. Instances arrive through the three onScanning
	 * listener callbacks.
	 */
	protected ScanningInfo()
	{}

    /** Gets the total number of files.
   	 * @return int */
    public abstract int getTotalFileNumber();
    
    /** Gets the number of scanned files.
	 * @return int */
    public abstract int getScanCount();
    
    /** Gets the folder path.
   	 * @return String */
    public abstract String getFolderPath();
}
