/*
 * Wraps java.io.File so that directory listings yield CachedFile children whose creation date,
 * modification time, length and directory flag are each looked up once and then reused. Creation
 * date and directory status come from sconnect.io.File by path rather than from the base class.
 * Each listing override builds its children with the parent-and-name constructor, so every child
 * starts with its own empty cache. Cached values are never refreshed, so an instance reflects the
 * file as it was when first queried.
 */
package pcloud.files;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;

public final class CachedFile extends File {
    /**
     * Zero marks a slot as not yet loaded, so a real value of 0 is fetched again on every call.
     */
    private long lastModifiedCache = 0;
    private long creationDateCache = 0;
    private long lengthCache = 0;
    /**
     * A separate flag is needed because false is a valid cached answer and cannot mark the
     * unloaded state.
     */
    private boolean directoryChecked = false;
    private boolean directoryCached = false;

    private CachedFile(File paramFile, String paramString){
        super(paramFile, paramString);
    }

    public CachedFile(String paramString) {
        super(paramString);
    }

    // creation date in seconds, cached after the first lookup
    public final long creationDate(){
        if(creationDateCache == 0) {
            // Integer division truncates, e.g. a raw 1999 becomes 1.
            creationDateCache = sconnect.io.File.getCreationDate(this.getPath()) / 1000;
        }
        return creationDateCache;
    }

    @Override
    public final long lastModified(){
        if(lastModifiedCache == 0) {
            lastModifiedCache = super.lastModified();
        }
        return lastModifiedCache;
    }

    @Override
    public final long length(){
        if(lengthCache == 0){
            lengthCache = super.length();
        }
        return lengthCache;
    }

    @Override
    public final synchronized boolean isDirectory(){
        if(!directoryChecked){
            directoryChecked = true;
            directoryCached = sconnect.io.File.isDirectory(getPath());
        }
        return directoryCached;
    }

    @Override
    public final boolean isHidden(){
        return sconnect.io.File.isHidden(getPath());
    }

    @Override
    public final File[] listFiles(FileFilter paramFileFilter) {
        String[] arrayOfString;
        CachedFile localFile;
        ArrayList localArrayList;
        // A null from list(), meaning not a directory or an I/O error, is passed on as null rather
        // than as an empty array.
        if ((arrayOfString = list()) == null) {
            return null;
        }
        localArrayList = new ArrayList();
        for (int i = 0; i < arrayOfString.length; i++) {
            localFile = new CachedFile(this, arrayOfString[i]);
            // A null filter accepts every entry; the filter receives the CachedFile itself, so its
            // checks fill the same caches the caller reads later.
            if ((paramFileFilter == null) || (paramFileFilter.accept(localFile))) {
                localArrayList.add(localFile);
            }
        }
        return ((File[])localArrayList.toArray(new CachedFile[localArrayList.size()]));
    }

    @Override
    public final File[] listFiles(FilenameFilter paramFilenameFilter) {
        String[] arrayOfString;
        ArrayList localArrayList;
        if ((arrayOfString = list()) == null) {
            return null;
        }
        localArrayList = new ArrayList();
        for (int i = 0; i < arrayOfString.length; i++) {
            if ((paramFilenameFilter == null) || (paramFilenameFilter.accept(this, arrayOfString[i]))) {
                localArrayList.add(new CachedFile(this, arrayOfString[i]));
            }
        }
        return ((File[])localArrayList.toArray(new CachedFile[localArrayList.size()]));
    }

    @Override
    public final File[] listFiles() {
        String[] arrayOfString;
        CachedFile[] arrayOfFile;
        if ((arrayOfString = list()) == null) {
            return null;
        }
        int j = arrayOfString.length;
        arrayOfFile = new CachedFile[j];
        for (int i = 0; i < j; i++) {
            arrayOfFile[i] = new CachedFile(this, arrayOfString[i]);
        }
        return arrayOfFile;
    }
}
