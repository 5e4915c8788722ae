/*
 * Carries the payload for the scanning-started, progress and completed callbacks: total file
 * number, scan count and folder path, stored exactly as passed to the constructor and returned by
 * plain getters.
 */
package com.sec.allshare;

import com.sec.allshare.local.ScanningInfo;

public class ScanningInfoImpl extends ScanningInfo{
		ScanningInfoImpl(int totalfilenumber, int scanCount, String folderPath){
			this.totalFileNumber = totalfilenumber;
			this.scanCount = scanCount;
			this.folderPath = folderPath;
		}
		private int totalFileNumber, scanCount;
		private String folderPath;

		@Override
		public int getTotalFileNumber(){return totalFileNumber;}
		@Override
		public int getScanCount(){return scanCount;}
		@Override
		public String getFolderPath(){return folderPath;}
}
