/*
 * Reads a file's EXIF orientation tag and turns it into a rotation angle in degrees, returning 0
 * whenever no rotation can be found.
 */
package pcloud.sync2;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectory;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageOrientation {
	private static Logger logger = LoggerFactory.getLogger(ImageOrientation.class);
	
	public static double getRotation(File srcFile) {
		double rotation = 0 ;

	    try {
	        Metadata metadata = ImageMetadataReader.readMetadata(srcFile);
	        Directory directory = metadata.getDirectory(ExifDirectory.class);
	        
	        // A missing tag, or any value other than 3, 6 or 8, leaves the rotation at 0.
	        if(directory.containsTag(ExifDirectory.TAG_ORIENTATION)){
	            int orientation = directory.getInt(ExifDirectory.TAG_ORIENTATION);
	        
	            if(orientation == 3){
	                rotation = 180;
	            }else if(orientation == 6){
	                rotation = 90 ;
	            }else if(orientation == 8){
	                rotation = 270 ;
	            }
	        }
	    }
	    catch (Exception e) {
	    	logger.error(e.getMessage(), e);
	    }
	    
	    return rotation;
	}
}
